// Stand-in for module com.e1c.g5rt.eventlog.embedded.xodus, which no registry serves: the persistent embedded
// event store, kept here as one JSON file under the store's directory.
module com.e1c.g5rt.eventlog.embedded.xodus {
    requires transitive com.e1c.g5rt.eventlog.common;
    requires transitive org.threeten.bp;
    requires com.fasterxml.jackson.databind;

    exports com.e1c.g5rt.eventlog.embedded.xodus;
}
