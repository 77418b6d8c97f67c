/*
 * Pairs a clock with a raw value and orders them first by clock, then by value, so values on
 * different clocks are never compared with each other. equals and hashCode use the same two
 * fields, so they agree with compareTo.
 */
package com.belbelio.streamline.protocol.capture.apc.time;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A time on one clock. Ordered by clock, then time.
 */
public final class Timestamp implements Comparable<Timestamp> {
    /**
     * Value 0 on the first clock, so it sorts before every other Timestamp.
     */
    public static final @NonNull Timestamp BEFORE_START = new Timestamp(ClockSource.BEFORE_START, 0);

    public final @NonNull ClockSource clockSource;
    public final long timestamp;

    public Timestamp(@NonNull ClockSource clockSource, long timestamp) {
        this.clockSource = clockSource;
        this.timestamp = timestamp;
    }

    /**
     * @return the lower of the two, or the one that is not null
     */
    public static @Nullable Timestamp min(@Nullable Timestamp a, @Nullable Timestamp b) {
        // Both null gives null.
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        // On a tie a is returned.
        return a.compareTo(b) <= 0 ? a : b;
    }

    @Override
    public int compareTo(Timestamp o) {
        // A later clock always wins: MONOTONIC_DELTA:5 sorts before MONOTONIC_RAW:1, even though 5
        // is larger than 1.
        final int r = clockSource.compareTo(o.clockSource);
        return r != 0 ? r : ITimestampMapper.compare(timestamp, o.timestamp);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Timestamp) && ((Timestamp) obj).clockSource == clockSource
                && ((Timestamp) obj).timestamp == timestamp;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the same clock and value.
        return clockSource.hashCode() * 31 + Long.hashCode(timestamp);
    }

    @Override
    public String toString() {
        return clockSource + ":" + timestamp;
    }
}
