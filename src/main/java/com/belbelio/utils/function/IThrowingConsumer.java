/*
 * Consumer that may throw E; the forEach loops in Throwing take it so that checked exceptions pass
 * straight through.
 */
package com.belbelio.utils.function;

/**
 * A consumer that may throw {@code E}.
 */
@FunctionalInterface
public interface IThrowingConsumer<T, E extends Throwable> {
    void accept(T value) throws E;
}
