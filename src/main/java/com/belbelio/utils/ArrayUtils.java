/*
 * Static array helpers: a linear int search, two builders that fill a new array from an index
 * function or a supplier, a binary search driven by a key comparator, and joiners that format
 * primitive arrays. The supplier builder forwards to the index builder. The three toString
 * overloads share one joining pattern.
 */
package com.belbelio.utils;

import java.util.StringJoiner;
import java.util.function.IntFunction;
import java.util.function.LongFunction;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Array helpers.
 */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** @return the first index of {@code value} in {@code array}, or -1 */
    public static int indexOf(int @NonNull [] array, int value) {
        // Linear scan from the start, so duplicates give the lowest index; an empty array returns
        // -1.
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** @return a new array of {@code length} elements, element i made by {@code element.apply(i)} */
    public static <T> T @NonNull [] create(@NonNull IntFunction<T[]> arrayConstructor, int length,
            @NonNull IntFunction<? extends T> element) {
        // The function fixes the runtime array type, for example String[]::new. Length 0 gives an
        // empty array, and with a constructor reference a negative length throws
        // NegativeArraySizeException.
        final T[] result = arrayConstructor.apply(length);
        for (int i = 0; i < length; i++) {
            result[i] = element.apply(i);
        }
        return result;
    }

    /** @return a new array of {@code length} elements, each made by {@code element.get()} */
    public static <T> T @NonNull [] create(@NonNull IntFunction<T[]> arrayConstructor, int length,
            @NonNull Supplier<? extends T> element) {
        // Ignores the index, so element.get() is called once per slot, in index order.
        return create(arrayConstructor, length, i -> element.get());
    }

    /**
     * Binary search of a sorted array.
     *
     * @param comparator gives the sign of (key - element) for an element
     * @return the index of a matching element, or {@code -(insertionPoint + 1)}
     */
    public static <T> int binarySearch(T @NonNull [] array, @NonNull ToIntFunction<? super T> comparator) {
        int low = 0;
        int high = array.length - 1;
        while (low <= high) {
            // The unsigned shift halves the sum even if it overflows: with low and high both 2^30,
            // the sum wraps negative, yet the result is 2^30.
            final int mid = (low + high) >>> 1;
            final int c = comparator.applyAsInt(array[mid]);
            // A positive sign means the key lies after this element, so the search moves right;
            // the array must be sorted in the comparator's order.
            if (c > 0) {
                low = mid + 1;
            } else if (c < 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // When the key is not found, low is its insertion point. For example, searching 5 in
        // [1,3,7] ends with low=2 and returns -3, and -(-3+1) gives back 2. An empty array returns
        // -1.
        return -(low + 1);
    }

    /** @return the elements as {@code [a, b, c]}, each formatted by {@code formatter} */
    public static @NonNull String toString(byte @NonNull [] array, @NonNull IntFunction<String> formatter) {
        // Each byte is widened to int for the IntFunction, so formatter sees signed values from
        // -128 to 127; an empty array gives "[]".
        final StringJoiner result = new StringJoiner(", ", "[", "]");
        for (byte value : array) {
            result.add(formatter.apply(value));
        }
        return result.toString();
    }

    /** @return the elements as {@code [a, b, c]}, each formatted by {@code formatter} */
    public static @NonNull String toString(int @NonNull [] array, @NonNull IntFunction<String> formatter) {
        final StringJoiner result = new StringJoiner(", ", "[", "]");
        for (int value : array) {
            result.add(formatter.apply(value));
        }
        return result.toString();
    }

    /** @return the elements as {@code [a, b, c]}, each formatted by {@code formatter} */
    public static @NonNull String toString(long @NonNull [] array, @NonNull LongFunction<String> formatter) {
        // Same joining as the int overload, but takes a LongFunction so values are not narrowed.
        final StringJoiner result = new StringJoiner(", ", "[", "]");
        for (long value : array) {
            result.add(formatter.apply(value));
        }
        return result.toString();
    }
}
