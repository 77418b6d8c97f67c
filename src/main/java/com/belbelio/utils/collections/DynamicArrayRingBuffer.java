/*
 * First-in first-out queue over a circular array. head indexes the oldest item and size counts
 * live items, so slot (head + i) % length holds the i-th oldest. append writes just behind the
 * tail and doubles the array when it is full, and removeHead reads and clears the head slot.
 */
package com.belbelio.utils.collections;

import java.util.NoSuchElementException;

/**
 * A first-in first-out queue in a ring buffer that grows as needed.
 */
public final class DynamicArrayRingBuffer<T> {
    private Object[] items = new Object[16];
    private int head;
    private int size;

    /** Adds {@code item} at the tail. */
    public void append(T item) {
        if (size == items.length) {
            // The array is full, so items are copied oldest first into one twice as large,
            // unwrapping the ring; for example, length 16 with head 10 moves old slots 10..15 and
            // then 0..9 into 0..15.
            final Object[] grown = new Object[size * 2];
            for (int i = 0; i < size; i++) {
                grown[i] = items[(head + i) % items.length];
            }
            items = grown;
            head = 0;
        }
        items[(head + size) % items.length] = item;
        size++;
    }

    /**
     * @return the item at the head, which is removed
     * @throws NoSuchElementException if empty
     */
    @SuppressWarnings("unchecked")
    public T removeHead() {
        if (size == 0) {
            throw new NoSuchElementException();
        }
        final T result = (T) items[head];
        // Clearing the slot means the buffer keeps no reference to an item it has removed.
        items[head] = null;
        head = (head + 1) % items.length;
        size--;
        return result;
    }

    /** @return true if no items are held */
    public boolean isEmpty() {
        return size == 0;
    }
}
