// Stand-in for module com.e1c.g5rt.eventlog.clientapi, which no registry serves.
package com.e1c.g5rt.eventlog.clientapi;

import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;

/**
 * The event log as its clients see it.
 */
public interface IEventLog {
    /**
     * Registers a new event with a fresh id and the current time.
     */
    void register(EventName name, EventImportance importance, String message);

    /**
     * @param filter the events to find, or null for all
     */
    IEventsSearchResult find(IEventsFilterExpression filter, FindOptions options);
}
