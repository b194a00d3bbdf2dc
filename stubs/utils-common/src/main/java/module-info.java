// Stand-in for module com.e1c.g5rt.utils.common, which no registry serves: argument checks and the time service.
module com.e1c.g5rt.utils.common {
    exports com.e1c.g5rt.utils.common;
    exports com.e1c.g5rt.utils.common.time;
}
