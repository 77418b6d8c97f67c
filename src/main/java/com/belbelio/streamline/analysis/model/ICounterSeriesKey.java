/*
 * Describes a counter series key: whether its values map to activities, which tracepoint field
 * feeds it, how its samples name backtrace sources, its device type and whether values are per
 * thread. Named keys give fixed answers, while static keys take each answer from their counter
 * record.
 */
package com.belbelio.streamline.analysis.model;

import com.belbelio.streamline.common.model.topology.DeviceType;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Names one counter series of the analysis database. Keys are compared by value.
 */
public interface ICounterSeriesKey {
    /**
     * @return true when the counter's values are activities rather than counts
     */
    boolean isMapCounterToActivity();

    /**
     * @return the tracepoint field the counter reads, or null
     */
    @Nullable
    String getTracepointArg();

    /**
     * @return the name under which any sample of this counter is a backtrace source, or null
     */
    @Nullable
    String getArbitraryBacktraceSourceName();

    /**
     * @return the backtrace source name when this is an event-based sampling counter, or null
     */
    @Nullable
    String getBacktraceSourceNameIfEbsCounter();

    /**
     * Neither implementation here returns null: named keys give SYSTEM_WIDE, and static keys pass
     * on their record's answer.
     */
    @NonNull
    DeviceType getDeviceTypeOrDefault();

    /**
     * @return true when the values are kept per thread
     */
    boolean isThreadCounter();
}
