/*
 * Functional callback that takes an int and a long and returns nothing.
 */
package com.belbelio.utils.function;

/**
 * A consumer of an int and a long.
 */
@FunctionalInterface
public interface IIntLongConsumer {
    void accept(int a, long b);
}
