/*
 * Turns a (clock, value) pair into a time on the capture's shared line, and gives the helpers that
 * order mapped times.
 */
package com.belbelio.streamline.protocol.capture.apc.time;

import com.belbelio.streamline.protocol.capture.apc.protocol.DelayProcessingException;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Maps a VM's timestamps onto the capture's common time line. Mapped times compare as signed
 * values, Long.MAX_VALUE being the latest.
 */
public interface ITimestampMapper {
    /**
     * May throw DelayProcessingException when the time can't be mapped yet.
     */
    long mapTimestamp(@NonNull ClockSource clockSource, long timestamp) throws DelayProcessingException;

    /**
     * Maps a CPU's SPE timestamp (its generic timer count) onto the time line.
     */
    long mapSpeClock(int cpu, long cntvct) throws IOException;

    /**
     * Unpacks a Timestamp into its clock and value and maps them.
     */
    static long mapTimestamp(@NonNull ITimestampMapper mapper, @NonNull Timestamp timestamp) throws IOException {
        return mapper.mapTimestamp(timestamp.clockSource, timestamp.timestamp);
    }

    /**
     * A plain signed comparison, so a mapped time of Long.MAX_VALUE is later than any other.
     */
    static int compare(long a, long b) {
        return Long.compare(a, b);
    }

    static long min(long a, long b) {
        return Math.min(a, b);
    }

    static long max(long a, long b) {
        return Math.max(a, b);
    }
}
