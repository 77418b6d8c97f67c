/*
 * Delegates to java.util.Objects.equals: true for two nulls, false when only one is null,
 * otherwise a.equals(b).
 */
package com.belbelio.util;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Null-tolerant object helpers.
 */
public final class Objects {
    private Objects() {
    }

    /** @return true if both are null or {@code a.equals(b)} */
    public static boolean equals(@Nullable Object a, @Nullable Object b) {
        return java.util.Objects.equals(a, b);
    }

}
