/**
 * Applies ParametersAreNonnullByDefault to every type in this batching package.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.eventlog.embedded.batching.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;
