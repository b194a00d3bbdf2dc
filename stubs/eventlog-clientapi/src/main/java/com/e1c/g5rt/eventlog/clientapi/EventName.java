// Stand-in for module com.e1c.g5rt.eventlog.clientapi, which no registry serves.
package com.e1c.g5rt.eventlog.clientapi;

/**
 * Name of an event kind; {@link #toString()} gives the name.
 */
public final class EventName {
    private final String name;

    public EventName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EventName && name.equals(((EventName) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
