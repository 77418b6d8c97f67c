/*
 * Immutable int pair with value equality. The hash is first * 31 + second, so (1, 0) and (0, 31)
 * both hash to 31, and int overflow wraps silently.
 */
package com.belbelio.utils.collections;

/**
 * An immutable pair of two ints, compared by value.
 */
public final class IntPair {
    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IntPair that && first == that.first && second == that.second;
    }

    @Override
    public int hashCode() {
        return first * 31 + second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
