// Stand-in for module com.e1c.g5rt.eventlog.clientapi, which no registry serves.
package com.e1c.g5rt.eventlog.clientapi;

/**
 * Importance of an event, from the most important to the least.
 */
public enum EventImportance {
    CRITICAL,
    MAJOR,
    GENERAL,
    MINOR
}
