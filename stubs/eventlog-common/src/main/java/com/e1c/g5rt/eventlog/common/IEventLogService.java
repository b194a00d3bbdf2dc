// Stand-in for module com.e1c.g5rt.eventlog.common, which no registry serves.
package com.e1c.g5rt.eventlog.common;

import com.e1c.g5rt.eventlog.clientapi.IEventLog;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventExporter;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventImporter;

/**
 * Owns an event log and the store behind it.
 */
public interface IEventLogService {
    IEventLog eventLog();

    void close();

    IParallelEventExporter getParallelExporter();

    IParallelEventImporter getParallelImporter();
}
