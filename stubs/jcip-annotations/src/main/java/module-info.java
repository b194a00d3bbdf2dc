// Stand-in for module com.e1c.jcip.annotations, which no registry serves: the nullness annotations this library uses.
module com.e1c.jcip.annotations {
    exports com.e1c.annotations;
}
