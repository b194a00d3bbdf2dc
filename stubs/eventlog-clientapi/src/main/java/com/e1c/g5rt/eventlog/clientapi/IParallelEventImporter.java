// Stand-in for module com.e1c.g5rt.eventlog.clientapi, which no registry serves.
package com.e1c.g5rt.eventlog.clientapi;

/**
 * Parallel event importer of a store; this library only hands it on.
 */
public interface IParallelEventImporter {
}
