package com.e1c.g5rt.eventlog.embedded.batching.internal;

/**
 * Класс для хранения имени логгера.
 *
 */
public final class BatchingLogger
{
    /**
     * Shared logger category for every class of this package.
     */
    public static final String LOGGER_NAME = "EventLog.Batching"; //$NON-NLS-1$

    private BatchingLogger()
    {
    }
}
