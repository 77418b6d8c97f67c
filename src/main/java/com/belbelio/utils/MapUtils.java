/*
 * Map helpers: one turns a Trove int-keyed map into a stream of value-key pairs, the other is a
 * computeIfAbsent whose function may throw a checked exception.
 */
package com.belbelio.utils;

import com.belbelio.utils.collections.ObjIntPair;
import com.belbelio.utils.function.IThrowingFunction;

import gnu.trove.map.TIntObjectMap;

import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Map helpers.
 */
public final class MapUtils {
    private MapUtils() {
    }

    /** @return the entries of {@code map}, each as (value, key) */
    public static <V> @NonNull Stream<@NonNull ObjIntPair<V>> stream(@NonNull TIntObjectMap<V> map) {
        final Stream.Builder<@NonNull ObjIntPair<V>> result = Stream.builder();
        // Entries are gathered eagerly, in the map's iteration order, before the stream is built;
        // returning true keeps forEachEntry going over every entry.
        map.forEachEntry((key, value) -> {
            result.add(new ObjIntPair<>(value, key));
            return true;
        });
        return result.build();
    }

    /**
     * Like {@link Map#computeIfAbsent}, with a function that may throw. Nothing is stored if it throws.
     *
     * @return the value held for {@code key}, made and stored first if absent
     */
    public static <K, V, E extends Throwable> V computeIfAbsentThrows(@NonNull Map<K, V> map, K key,
            @NonNull IThrowingFunction<? super K, ? extends V, E> function) throws E {
        V value = map.get(key);
        // A key mapped to null counts as absent and is computed again. A null result is returned
        // but not stored, and an exception from the function leaves the map unchanged.
        if (value == null) {
            value = function.apply(key);
            if (value != null) {
                map.put(key, value);
            }
        }
        return value;
    }
}
