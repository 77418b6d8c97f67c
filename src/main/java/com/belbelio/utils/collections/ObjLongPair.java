/*
 * Immutable pair of an object and a long with value equality. Long.hashCode folds the high 32 bits
 * into the low ones, so 1L << 32 hashes to 1 and longs that differ only in their upper bits still
 * affect the hash.
 */
package com.belbelio.utils.collections;

import java.util.Objects;

/**
 * An immutable pair of an object and a long, compared by value.
 */
public final class ObjLongPair<T> {
    public final T first;
    public final long second;

    public ObjLongPair(T first, long second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ObjLongPair<?> that && Objects.equals(first, that.first) && second == that.second;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first) * 31 + Long.hashCode(second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
