// Stand-in for module com.e1c.g5rt.eventlog.common, which no registry serves.
package com.e1c.g5rt.eventlog.common;

import java.util.Map;

/**
 * The properties a store's events hold, each with the type name {@link EventSerializer} gives it.
 */
public interface ISchemaInfo {
    Map<String, String> getPropertyTypes();
}
