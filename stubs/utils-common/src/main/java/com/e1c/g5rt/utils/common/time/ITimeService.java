// Stand-in for the time service of module com.e1c.g5rt.utils.common, which no registry serves.
package com.e1c.g5rt.utils.common.time;

/**
 * Source of the current time, handed in by the caller.
 */
public interface ITimeService {
    /**
     * @return milliseconds since 1970-01-01T00:00Z
     */
    long currentTimeMillis();
}
