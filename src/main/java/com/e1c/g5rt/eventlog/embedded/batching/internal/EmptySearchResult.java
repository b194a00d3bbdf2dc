/*
 * A search result with no events: hasNext is always false, next throws NoSuchElementException as
 * Iterator requires, and close has nothing to release.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal;

import com.e1c.g5rt.eventlog.clientapi.IEvent;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;

import java.util.NoSuchElementException;

/**
 * Пустой результат.
 * 
 */
public final class EmptySearchResult implements IEventsSearchResult
{
    @Override
    public boolean hasNext()
    {
        return false;
    }

    @Override
    public IEvent next()
    {
        throw new NoSuchElementException();
    }

    @Override
    public void close()
    {
    }
}
