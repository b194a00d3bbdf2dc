// Stand-in for module com.e1c.g5rt.eventlog.clientapi, which no registry serves.
package com.e1c.g5rt.eventlog.clientapi;

/**
 * Which page of the found events to return: skip offset events, return at most limit, newest first when descending.
 */
public final class FindOptions {
    private final int offset;
    private final int limit;
    private final boolean descending;

    public FindOptions(int offset, int limit, boolean descending) {
        this.offset = offset;
        this.limit = limit;
        this.descending = descending;
    }

    public int offset() {
        return offset;
    }

    public int limit() {
        return limit;
    }

    public boolean descending() {
        return descending;
    }
}
