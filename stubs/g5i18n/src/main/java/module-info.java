// Stand-in for module com.e1c.g5i18n, which no registry serves: message interfaces whose texts come from annotations.
module com.e1c.g5i18n {
    exports com.e1c.g5.i18n;
}
