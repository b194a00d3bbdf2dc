// Stand-in for module com.e1c.g5rt.eventlog.common, which no registry serves: event-log services, repositories
// and the property serializer. Open, so Jackson can read and write EventSerializedProperty.
open module com.e1c.g5rt.eventlog.common {
    requires transitive com.e1c.g5rt.eventlog.clientapi;
    requires transitive com.e1c.g5rt.utils.common;

    exports com.e1c.g5rt.eventlog.common;
    exports com.e1c.g5rt.datalayer.eapi;
}
