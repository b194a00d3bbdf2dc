// Stand-in for module com.e1c.g5rt.eventlog.clientapi, which no registry serves: the event-log client API.
module com.e1c.g5rt.eventlog.clientapi {
    exports com.e1c.g5rt.eventlog.clientapi;
    exports com.e1c.g5rt.eventlog.clientapi.filters;
}
