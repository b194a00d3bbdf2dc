// Stand-in for module com.e1c.g5rt.eventlog.common, which no registry serves.
package com.e1c.g5rt.datalayer.eapi;

/**
 * Where a store keeps its data and how much it holds.
 */
public interface INoSqlStoreInfo {
    String getLocation();

    long getEventCount();
}
