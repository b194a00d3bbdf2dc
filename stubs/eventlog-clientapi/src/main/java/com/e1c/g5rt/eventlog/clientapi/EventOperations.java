// Stand-in for module com.e1c.g5rt.eventlog.clientapi, which no registry serves.
package com.e1c.g5rt.eventlog.clientapi;

import java.util.List;

/**
 * Names of the operations an event records; {@link #serialize()} joins them with commas.
 */
public final class EventOperations {
    private final List<String> names;

    public EventOperations(List<String> names) {
        this.names = List.copyOf(names);
    }

    public static EventOperations deserialize(String text) {
        return new EventOperations(text.isEmpty() ? List.of() : List.of(text.split(",")));
    }

    public String serialize() {
        return String.join(",", names);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EventOperations && names.equals(((EventOperations) other).names);
    }

    @Override
    public int hashCode() {
        return names.hashCode();
    }

    @Override
    public String toString() {
        return serialize();
    }
}
