/*
 * Supplier whose get may throw the checked type E.
 */
package com.belbelio.utils.function;

/**
 * A supplier that may throw {@code E}.
 */
@FunctionalInterface
public interface IThrowingSupplier<T, E extends Throwable> {
    T get() throws E;
}
