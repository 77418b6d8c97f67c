/*
 * Indexes a capture's counter records once, in the constructor, and then only answers lookups from
 * those indexes. Records can be found by record key or by tracepoint name without its group.
 * Callers can also get the full list in record order, or an SPE capture record by its key.
 * getLinuxPowerCpuFreq scans the list for CPU frequency records. It prefers a record tied to the
 * requested cluster when that cluster has a name, and otherwise falls back to a record that has no
 * cluster. No method changes the indexes after construction.
 */
package com.belbelio.streamline.protocol.misc;

import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.analysis.model.StaticCounterSeriesKey;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.SpeCaptureRecord;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The counter series that a capture configured, one a counter record, found by the record's key
 * or tracepoint; and the SPE captures by key.
 */
public final class StaticCounterSerieses {
    /**
     * The tracepoint whose state field gives a CPU's frequency.
     */
    public static final @NonNull String CPU_FREQUENCY_TRACEPOINT = "power/cpu_frequency";

    /**
     * Keys are kept in counter record order. getLinuxPowerCpuFreq depends on this order: when
     * several records have no cluster, the last one wins.
     */
    private final @NonNull List<@NonNull StaticCounterSeriesKey> all = new ArrayList<>();
    /**
     * If two records share a key, the later one replaces the earlier here, while both stay in all.
     */
    private final @NonNull TIntObjectMap<StaticCounterSeriesKey> byKey = new TIntObjectHashMap<>();
    /**
     * Keyed by the part of the tracepoint after the last '/', so "power/cpu_frequency" is stored
     * as "cpu_frequency". putIfAbsent means the first record with a given name keeps the slot.
     */
    private final @NonNull Map<@NonNull String, @NonNull StaticCounterSeriesKey> byTracepoint = new HashMap<>();
    private final @NonNull TIntObjectMap<SpeCaptureRecord> speByKey = new TIntObjectHashMap<>();
    /**
     * Owned by the caller and not copied. It is used only to check whether a cluster number has a
     * name.
     */
    private final @NonNull TIntObjectMap<String> clusterNames;

    public StaticCounterSerieses(@NonNull List<@NonNull CounterRecord> counterRecords,
            @NonNull TIntObjectMap<String> clusterNames, @NonNull Set<@NonNull SpeCaptureRecord> speCaptureRecords) {
        this.clusterNames = clusterNames;
        for (CounterRecord record : counterRecords) {
            StaticCounterSeriesKey key = new StaticCounterSeriesKey(record);
            all.add(key);
            byKey.put(record.getKey(), key);
            String tracepoint = record.getTracepoint();
            if (tracepoint != null) {
                // lastIndexOf returns -1 when there is no '/', and adding 1 gives 0, so the whole
                // string becomes the name.
                byTracepoint.putIfAbsent(tracepoint.substring(tracepoint.lastIndexOf('/') + 1), key);
            }
        }
        for (SpeCaptureRecord record : speCaptureRecords) {
            speByKey.put(record.getKey(), record);
        }
    }

    public @Nullable ICounterSeriesKey getStaticCounterRecordByKey(int key) {
        return byKey.get(key);
    }

    /**
     * @return the series of the counter that reads the tracepoint of that name (without its
     *         group), or null
     */
    public @Nullable ICounterSeriesKey getTracepointCounterSeriesKeyByName(@NonNull String name) {
        return byTracepoint.get(name);
    }

    public @NonNull Collection<@NonNull StaticCounterSeriesKey> getAllStaticCounterSeries() {
        return Collections.unmodifiableList(all);
    }

    public @Nullable SpeCaptureRecord getSpeCaptureRecordByKey(int key) {
        return speByKey.get(key);
    }

    /**
     * @return the CPU frequency series of the cluster (a record of that cluster, else one without
     *         a cluster), or null
     */
    public @Nullable ICounterSeriesKey getLinuxPowerCpuFreq(int clusterNumber) {
        StaticCounterSeriesKey result = null;
        for (StaticCounterSeriesKey key : all) {
            CounterRecord record = key.getCounterRecord();
            // Calling equals on the constant also covers records whose tracepoint is null: they
            // are skipped.
            if (!CPU_FREQUENCY_TRACEPOINT.equals(record.getTracepoint())) {
                continue;
            }
            Integer cluster = record.getCluster();
            // A record of the requested cluster is returned at once, but only if clusterNames
            // holds that cluster. Otherwise the record is skipped and does not become a fallback.
            // Example: records A (cluster 1), B (no cluster), C (no cluster); asking for a named
            // cluster 1 gives A, and asking for cluster 2 gives C.
            if (cluster != null && cluster == clusterNumber && clusterNames.containsKey(clusterNumber)) {
                return key;
            } else if (cluster == null) {
                result = key;
            }
        }
        // The result is null when no frequency record matched and none has a null cluster.
        return result;
    }
}
