/*
 * getNth calls next n times, then returns the next element. With n=2 over [a,b,c] it calls next
 * three times and returns c. A negative n skips the loop and returns the first element.
 */
package com.belbelio.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Iterable helpers.
 */
public final class IterUtils {
    private IterUtils() {
    }

    /**
     * @return the element at position {@code n} (0 based) in iteration order
     * @throws NoSuchElementException if there are not more than {@code n} elements
     */
    public static <T> T getNth(@NonNull Iterable<T> iterable, int n) {
        final Iterator<T> iterator = iterable.iterator();
        for (int i = 0; i < n; i++) {
            iterator.next();
        }
        return iterator.next();
    }
}
