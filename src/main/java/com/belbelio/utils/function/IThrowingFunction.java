/*
 * Function that may throw E; Throwing.closeIfThrows and closeAlways take it as their body.
 */
package com.belbelio.utils.function;

/**
 * A function that may throw {@code E}.
 */
@FunctionalInterface
public interface IThrowingFunction<T, R, E extends Throwable> {
    R apply(T value) throws E;
}
