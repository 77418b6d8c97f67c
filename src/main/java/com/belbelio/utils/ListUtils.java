/*
 * Keeps element 0 as the slot for a value: an empty list grows to one element, otherwise index 0
 * is overwritten and the size stays the same.
 */
package com.belbelio.utils;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * List helpers.
 */
public final class ListUtils {
    private ListUtils() {
    }

    /** Adds {@code value} to an empty list, or replaces its first element. */
    public static <V> void addOrSetAtIndexZero(@NonNull List<V> list, V value) {
        if (list.isEmpty()) {
            list.add(value);
        } else {
            list.set(0, value);
        }
    }
}
