// Stand-in for module com.e1c.g5rt.eventlog.common, which no registry serves.
package com.e1c.g5rt.eventlog.common;

import com.e1c.g5rt.eventlog.clientapi.EventId;
import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.EventName;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEventLog;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Event log over a repository: builds each event with a new id and the time service's time.
 */
public final class DefaultEventLog implements IEventLog {
    private final ITimeService timeService;
    private final IEventLogRepository repository;

    public DefaultEventLog(ITimeService timeService, IEventLogRepository repository) {
        this.timeService = timeService;
        this.repository = repository;
    }

    @Override
    public void register(EventName name, EventImportance importance, String message) {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put(Event.ID, EventId.newId());
        properties.put(Event.TIME, timeService.currentTimeMillis());
        properties.put(Event.NAME, name);
        if (importance != null)
            properties.put(Event.IMPORTANCE, importance);
        properties.put(Event.MESSAGE, message);
        repository.register(new Event(properties));
    }

    @Override
    public IEventsSearchResult find(IEventsFilterExpression filter, FindOptions options) {
        return repository.find(filter, options);
    }
}
