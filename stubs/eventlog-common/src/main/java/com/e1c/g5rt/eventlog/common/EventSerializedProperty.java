// Stand-in for module com.e1c.g5rt.eventlog.common, which no registry serves.
package com.e1c.g5rt.eventlog.common;

/**
 * One property of an event as JSON holds it: its name, the simple name of its value's class and the value.
 */
public final class EventSerializedProperty {
    public String name;
    public String type;
    public Object value;

    public EventSerializedProperty() {
    }

    public EventSerializedProperty(String name, String type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }
}
