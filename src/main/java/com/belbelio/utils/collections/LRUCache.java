/*
 * Size-bounded map built on LinkedHashMap access order. The true flag makes get and put move an
 * entry to the recent end, and after each insertion removeEldestEntry drops the least recent entry
 * once size exceeds maxSize.
 */
package com.belbelio.utils.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a given number of entries, dropping the least recently used one when full.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public LRUCache(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
