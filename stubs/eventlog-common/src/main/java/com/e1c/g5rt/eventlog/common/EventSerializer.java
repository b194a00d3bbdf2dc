// Stand-in for module com.e1c.g5rt.eventlog.common, which no registry serves.
package com.e1c.g5rt.eventlog.common;

import com.e1c.g5rt.eventlog.clientapi.EventId;
import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.EventName;
import com.e1c.g5rt.eventlog.clientapi.EventOperations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns event properties into typed properties for JSON and back. The writer's JSON mapper turns each value into
 * JSON: EventId as its Base64 text, EventName and EventOperations as their text forms, an enum as its name.
 */
public final class EventSerializer {
    public static List<EventSerializedProperty> serialize(Map<String, Object> properties) {
        List<EventSerializedProperty> result = new ArrayList<>(properties.size());
        properties.forEach((name, value) -> result.add(
            new EventSerializedProperty(name, value == null ? null : value.getClass().getSimpleName(), value)));
        return result;
    }

    public static Map<String, Object> deserialize(List<EventSerializedProperty> properties) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (EventSerializedProperty property : properties)
            result.put(property.name, property.value == null ? null : toValue(property.type, property.value));
        return result;
    }

    private static Object toValue(String type, Object value) {
        switch (type) {
            case "Long": return ((Number) value).longValue();
            case "Integer": return ((Number) value).intValue();
            case "Double": return ((Number) value).doubleValue();
            case "EventId": return EventId.deserializeFromBase64String((String) value);
            case "EventName": return new EventName((String) value);
            case "EventOperations": return EventOperations.deserialize((String) value);
            case "EventImportance": return EventImportance.valueOf((String) value);
            default: return value;
        }
    }

    private EventSerializer() {
    }
}
