// Stand-in for module com.e1c.g5rt.eventlog.embedded.xodus, which no registry serves.
package com.e1c.g5rt.eventlog.embedded.xodus;

/**
 * Hears when a store could not be opened.
 */
public interface IFailedLoadNotificator {
    void onFailedLoad(Throwable error);
}
