/*
 * Unsigned views of long that all go through Long.compareUnsigned, so -1L is the largest value;
 * for example, min(-1L, 1L) is 1L. On a tie, both min and max return a.
 */
package com.belbelio.utils.numbers;

/**
 * Operations on longs read as unsigned 64-bit values.
 */
public final class UnsignedLong {
    private UnsignedLong() {
    }

    /** @return a negative, zero or positive value as {@code a} is below, equal to or above {@code b} */
    public static int compare(long a, long b) {
        return Long.compareUnsigned(a, b);
    }

    /** @return the smaller of the two */
    public static long min(long a, long b) {
        return compare(a, b) <= 0 ? a : b;
    }

    /** @return the larger of the two */
    public static long max(long a, long b) {
        return compare(a, b) >= 0 ? a : b;
    }
}
