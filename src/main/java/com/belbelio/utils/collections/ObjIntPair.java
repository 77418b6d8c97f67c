/*
 * Immutable pair of an object and an int with value equality. first may be null, because
 * Objects.equals and Objects.hashCode handle it, and a null hashes to 0, so (null, 5) hashes to 5.
 */
package com.belbelio.utils.collections;

import java.util.Objects;

/**
 * An immutable pair of an object and an int, compared by value.
 */
public final class ObjIntPair<T> {
    public final T first;
    public final int second;

    public ObjIntPair(T first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ObjIntPair<?> that && Objects.equals(first, that.first) && second == that.second;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first) * 31 + second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
