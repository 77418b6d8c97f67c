/*
 * Immutable pair of two values, either of which may be null. Equality and hash are delegated to
 * the components through Objects, so a mutable component such as a list changes the pair's hash
 * when the list itself changes.
 */
package com.belbelio.utils.collections;

import java.util.Objects;

/**
 * An immutable pair of two values, compared by value.
 */
public final class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Pair<?, ?> that && Objects.equals(first, that.first) && Objects.equals(second, that.second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
