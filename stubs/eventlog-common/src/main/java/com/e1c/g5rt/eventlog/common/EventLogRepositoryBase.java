// Stand-in for module com.e1c.g5rt.eventlog.common, which no registry serves.
package com.e1c.g5rt.eventlog.common;

import com.e1c.g5rt.eventlog.clientapi.IEvent;

import java.util.List;
import java.util.Map;

/**
 * Base of repositories: {@link #register(IEvent)} and {@link #bulkInsert(List)} hand every event to
 * {@link #registerImpl(IEvent)}.
 */
public abstract class EventLogRepositoryBase implements IEventLogRepository {
    @Override
    public void register(IEvent event) {
        registerImpl(event);
    }

    protected abstract void registerImpl(IEvent event);

    @Override
    public boolean isReadyToWrite() {
        return true;
    }

    @Override
    public boolean bulkInsert(List<Map<String, Object>> events) {
        events.forEach(properties -> register(new Event(properties)));
        return true;
    }
}
