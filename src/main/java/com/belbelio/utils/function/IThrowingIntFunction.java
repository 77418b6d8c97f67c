/*
 * Function of a primitive int, so no boxing, whose apply may throw E.
 */
package com.belbelio.utils.function;

/**
 * A function of an int that may throw {@code E}.
 */
@FunctionalInterface
public interface IThrowingIntFunction<R, E extends Throwable> {
    R apply(int value) throws E;
}
