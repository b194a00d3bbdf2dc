// Stand-in for module com.e1c.g5rt.eventlog.common, which no registry serves.
package com.e1c.g5rt.eventlog.common;

import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEvent;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;

import java.util.List;
import java.util.Map;

/**
 * Where events are written and found.
 */
public interface IEventLogRepository {
    void register(IEvent event);

    /**
     * @param filter the events to find, or null for all
     */
    IEventsSearchResult find(IEventsFilterExpression filter, FindOptions options);

    boolean isReadyToWrite();

    /**
     * @return true when every event was written
     */
    boolean bulkInsert(List<Map<String, Object>> events);
}
