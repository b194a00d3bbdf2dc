/**
 * Declares the batching event log module. It exports and opens only the public batching package,
 * so the internal package stays unexported. Through requires transitive, modules reading this one
 * also read the Xodus store, common event log, client API, utility and annotation modules listed.
 */
module com.e1c.g5rt.eventlog.embedded.batching {
    requires org.slf4j;
    requires streamsupport_all;

    // transitive
    requires transitive com.e1c.jcip.annotations;
    // transitive
    requires transitive com.e1c.g5rt.types;
    // transitive
    requires transitive com.e1c.g5rt.bytes;
    requires com.fasterxml.jackson.core;
    requires com.fasterxml.jackson.databind;
    // transitive
    requires transitive com.e1c.g5rt.utils.crypto;
    // transitive
    requires transitive com.e1c.g5rt.utils.common;

    // transitive
    requires transitive com.e1c.g5rt.eventlog.embedded.xodus;
    // transitive
    requires transitive com.e1c.g5rt.eventlog.common;

    // transitive
    requires transitive com.e1c.g5rt.eventlog.clientapi;
    // transitive
    requires transitive org.threeten.bp;
    // transitive
    requires transitive com.google.common;

    requires com.e1c.g5i18n;

    exports com.e1c.g5rt.eventlog.embedded.batching;

    opens com.e1c.g5rt.eventlog.embedded.batching;
}
