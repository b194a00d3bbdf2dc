// Stand-in for module com.e1c.g5rt.eventlog.common, which no registry serves.
package com.e1c.g5rt.eventlog.common;

import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.IEvent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event over a copy of its properties; the names below are the ones {@link DefaultEventLog} sets.
 */
public final class Event implements IEvent {
    public static final String ID = "_Id";
    public static final String TIME = "_Time";
    public static final String NAME = "_Name";
    public static final String IMPORTANCE = "_Importance";
    public static final String MESSAGE = "_Message";

    private final Map<String, Object> properties;

    public Event(Map<String, Object> properties) {
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public EventImportance importance() {
        return (EventImportance) properties.get(IMPORTANCE);
    }
}
