/*
 * Function of a primitive long, so no boxing, whose apply may throw E.
 */
package com.belbelio.utils.function;

/**
 * A function of a long that may throw {@code E}.
 */
@FunctionalInterface
public interface IThrowingLongFunction<R, E extends Throwable> {
    R apply(long value) throws E;
}
