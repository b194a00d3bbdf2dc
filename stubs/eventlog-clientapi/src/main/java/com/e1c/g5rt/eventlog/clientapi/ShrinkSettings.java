// Stand-in for module com.e1c.g5rt.eventlog.clientapi, which no registry serves.
package com.e1c.g5rt.eventlog.clientapi;

import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;

/**
 * Which events a shrink removes from a store.
 */
public final class ShrinkSettings {
    private final IEventsFilterExpression filter;

    public ShrinkSettings(IEventsFilterExpression filter) {
        this.filter = filter;
    }

    public IEventsFilterExpression filter() {
        return filter;
    }
}
