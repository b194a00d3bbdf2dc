// Stand-in for module com.e1c.g5rt.eventlog.clientapi, which no registry serves.
package com.e1c.g5rt.eventlog.clientapi;

import java.util.Iterator;

/**
 * Events found by a search, to be closed after reading.
 */
public interface IEventsSearchResult extends Iterator<IEvent>, AutoCloseable {
    @Override
    void close();
}
