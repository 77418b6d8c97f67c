/*
 * Static null helpers for values that may be null: each method settles the null case first and
 * only then touches the value, so none of them dereferences a null argument. nullIfEqual reuses
 * equalsNullable, so a null sentinel maps null to null and leaves every other value unchanged.
 */
package com.belbelio.utils;

import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Helpers for values that may be null.
 */
public final class NullChecking {
    private NullChecking() {
    }

    /**
     * @return {@code value}, which must not be null
     * @throws NullPointerException if it is null
     */
    public static <T> @NonNull T neverNull(@Nullable T value) {
        // The check sits here so the failure happens where a nullable value is declared non-null,
        // not later where it is used.
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    /** @return {@code value}, or {@code fallback} if it is null */
    public static <T> @NonNull T neverNullOr(@Nullable T value, @NonNull T fallback) {
        return value != null ? value : fallback;
    }

    /** @return true if both are null or {@code a.equals(b)} */
    public static boolean equalsNullable(@Nullable Object a, @Nullable Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** @return the hash code of {@code value}, 0 for null */
    public static int hashNullable(@Nullable Object value) {
        return value == null ? 0 : value.hashCode();
    }

    /** @return {@code function} applied to {@code value}, or null if {@code value} is null */
    public static <T, R> @Nullable R applyIfNonNull(@Nullable T value, @NonNull Function<? super T, ? extends R> function) {
        return value == null ? null : function.apply(value);
    }

    /** @return null if {@code value} equals {@code sentinel}, else {@code value} */
    public static <T> @Nullable T nullIfEqual(@Nullable T value, @Nullable T sentinel) {
        return equalsNullable(value, sentinel) ? null : value;
    }

    /**
     * Compares two values that may be null.
     *
     * @param nullsFirst true to order null before any value, false to order it after
     */
    public static <T extends Comparable<? super T>> int compareToNullable(@Nullable T a, @Nullable T b, boolean nullsFirst) {
        if (a == null || b == null) {
            if (a == b) {
                return 0;
            }
            // When a is the null one and nulls go first, a sorts before b and gives -1; for
            // example a null, b "x" and nullsFirst false give 1.
            return (a == null) == nullsFirst ? -1 : 1;
        }
        // Both values are non-null here, so their natural order decides.
        return a.compareTo(b);
    }
}
