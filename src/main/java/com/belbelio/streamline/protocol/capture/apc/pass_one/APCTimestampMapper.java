/*
 * Converts a VM's clock readings to nanoseconds since the capture start. Ordinary clocks use a
 * single start offset, while SPE generic timer counts use per-CPU tables of sync points. Pass one
 * must call setMonotonicStart and addSpeSyncPoint before any mapping, because mapTimestamp reads
 * the offset and mapSpeClock reads the tables; every later lookup shares that state.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_one;

import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.capture.apc.time.ITimestampMapper;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Maps a VM's timestamps to nanoseconds since the capture's start, the summary's
 * CLOCK_MONOTONIC_RAW: monotonic deltas are that already, raw and local clock times are taken
 * from the start, and an event before the start is at 0. SPE times (generic timer counts) go
 * through the perf sync points of their CPU, else of any CPU; without sync points they are taken
 * as raw monotonic nanoseconds.
 */
public final class APCTimestampMapper implements ITimestampMapper {
    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    /**
     * The sync points of one CPU, in the order they came: counts increase with time.
     */
    private static final class SyncPoints {
        /**
         * Parallel lists: entry i of vcounts and entry i of monotonicRaws come from the same sync
         * point. The binary search on vcounts relies on points being added in increasing count
         * order.
         */
        final TLongArrayList vcounts = new TLongArrayList();
        final TLongArrayList monotonicRaws = new TLongArrayList();
        long freq;
    }

    private final @NonNull TIntObjectMap<SyncPoints> syncPointsByCpu = new TIntObjectHashMap<>();
    private long monotonicStart;

    /**
     * @param monotonicStart the CLOCK_MONOTONIC_RAW time of the capture's start
     */
    void setMonotonicStart(long monotonicStart) {
        this.monotonicStart = monotonicStart;
    }

    /**
     * A CPU's generic timer showed vcount at monotonicRaw, counting at freq Hz.
     */
    void addSpeSyncPoint(int cpu, long monotonicRaw, long vcount, long freq) {
        SyncPoints points = syncPointsByCpu.get(cpu);
        if (points == null) {
            points = new SyncPoints();
            syncPointsByCpu.put(cpu, points);
        }
        points.vcounts.add(vcount);
        points.monotonicRaws.add(monotonicRaw);
        points.freq = freq;
    }

    @Override
    public long mapTimestamp(@NonNull ClockSource clockSource, long timestamp) {
        switch (clockSource) {
            case BEFORE_START:
                return 0;
            case MONOTONIC_DELTA:
                return timestamp;
            default:
                return timestamp - monotonicStart;
        }
    }

    @Override
    public long mapSpeClock(int cpu, long cntvct) {
        SyncPoints points = syncPointsByCpu.get(cpu);
        if ((points == null) && !syncPointsByCpu.isEmpty()) {
            // A CPU with no sync points of its own borrows another CPU's table; which one it gets
            // depends on the hash map's iteration order.
            points = syncPointsByCpu.valueCollection().iterator().next();
        }
        if (points == null) {
            return mapTimestamp(ClockSource.MONOTONIC_RAW, cntvct);
        }
        // The last sync point at or before the count, else the first one.
        final int found = points.vcounts.binarySearch(cntvct);
        // With counts [100, 200], a cntvct of 150 gives found -2 and index 0, and 200 gives index
        // 1. A cntvct of 50 gives found -1, so -1 is clamped to 0 and ticks come out negative.
        final int index = Math.max(0, (found >= 0) ? found : -found - 2);
        final long ticks = cntvct - points.vcounts.get(index);
        // Splitting into whole seconds and a remainder keeps ticks times 1e9 from overflowing. For
        // example, 25,000,000 ticks at 24,000,000 Hz is 1 s plus 1,000,000*1e9/24e6 = 41,666 ns,
        // giving 1,000,041,666.
        final long nanos = (ticks / points.freq) * NANOS_PER_SECOND + ((ticks % points.freq) * NANOS_PER_SECOND) / points.freq;
        return mapTimestamp(ClockSource.MONOTONIC_RAW, points.monotonicRaws.get(index) + nanos);
    }
}
