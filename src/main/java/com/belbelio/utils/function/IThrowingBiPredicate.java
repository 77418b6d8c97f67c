/*
 * Two-argument test whose test may throw the checked type E.
 */
package com.belbelio.utils.function;

/**
 * A predicate of two arguments that may throw {@code E}.
 */
@FunctionalInterface
public interface IThrowingBiPredicate<T, U, E extends Throwable> {
    boolean test(T t, U u) throws E;
}
