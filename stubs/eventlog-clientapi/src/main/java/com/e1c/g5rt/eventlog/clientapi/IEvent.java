// Stand-in for module com.e1c.g5rt.eventlog.clientapi, which no registry serves.
package com.e1c.g5rt.eventlog.clientapi;

import java.util.Map;

/**
 * An event: its properties by name.
 */
public interface IEvent {
    Map<String, Object> getProperties();

    /**
     * @return the importance, or null when the event has none
     */
    EventImportance importance();
}
