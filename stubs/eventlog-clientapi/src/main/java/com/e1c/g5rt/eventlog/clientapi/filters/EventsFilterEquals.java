// Stand-in for module com.e1c.g5rt.eventlog.clientapi, which no registry serves.
package com.e1c.g5rt.eventlog.clientapi.filters;

import java.util.Map;
import java.util.Objects;

/**
 * Matches events whose property equals the value.
 */
public final class EventsFilterEquals implements IEventsFilterExpression {
    private final String property;
    private final Object value;

    public EventsFilterEquals(String property, Object value) {
        this.property = property;
        this.value = value;
    }

    @Override
    public boolean matches(Map<String, Object> properties) {
        return Objects.equals(properties.get(property), value);
    }
}
