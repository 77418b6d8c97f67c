/*
 * Two-argument function whose apply may throw the checked type E.
 */
package com.belbelio.utils.function;

/**
 * A function of two arguments that may throw {@code E}.
 */
@FunctionalInterface
public interface IThrowingBiFunction<A, B, R, E extends Throwable> {
    R apply(A a, B b) throws E;
}
