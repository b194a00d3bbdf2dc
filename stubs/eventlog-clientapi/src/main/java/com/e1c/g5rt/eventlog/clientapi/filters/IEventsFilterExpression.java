// Stand-in for module com.e1c.g5rt.eventlog.clientapi, which no registry serves.
package com.e1c.g5rt.eventlog.clientapi.filters;

import java.util.Map;

/**
 * A condition on the properties of an event.
 */
public interface IEventsFilterExpression {
    boolean matches(Map<String, Object> properties);
}
