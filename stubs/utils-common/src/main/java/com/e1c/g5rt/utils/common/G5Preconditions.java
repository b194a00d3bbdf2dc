// Stand-in for the argument checks of module com.e1c.g5rt.utils.common, which no registry serves.
package com.e1c.g5rt.utils.common;

import java.util.Collection;

/**
 * Argument checks that throw {@link IllegalArgumentException}.
 */
public final class G5Preconditions {
    public static <T> T checkArgumentNotNull(T value) {
        if (value == null)
            throw new IllegalArgumentException("Argument is null");
        return value;
    }

    public static <T extends Collection<?>> T checkIsNotNullOrEmpty(T value) {
        if (checkArgumentNotNull(value).isEmpty())
            throw new IllegalArgumentException("Argument is empty");
        return value;
    }

    private G5Preconditions() {
    }
}
