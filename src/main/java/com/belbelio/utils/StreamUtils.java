/*
 * Turns a Trove short set into an IntStream, widening each value as unsigned, so the short -1
 * becomes 65535. The builder collects every value first, and the order is whatever the set's
 * iterator gives.
 */
package com.belbelio.utils;

import gnu.trove.iterator.TShortIterator;
import gnu.trove.set.TShortSet;

import java.util.stream.IntStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Stream helpers.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /** @return the values of {@code set}, each read as an unsigned 16-bit value */
    public static @NonNull IntStream ofUnsigned(@NonNull TShortSet set) {
        final IntStream.Builder result = IntStream.builder();
        for (TShortIterator it = set.iterator(); it.hasNext();) {
            result.add(Short.toUnsignedInt(it.next()));
        }
        return result.build();
    }
}
