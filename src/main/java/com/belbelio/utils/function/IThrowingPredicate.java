/*
 * Single-argument test whose test may throw the checked type E.
 */
package com.belbelio.utils.function;

/**
 * A predicate that may throw {@code E}.
 */
@FunctionalInterface
public interface IThrowingPredicate<T, E extends Throwable> {
    boolean test(T value) throws E;
}
