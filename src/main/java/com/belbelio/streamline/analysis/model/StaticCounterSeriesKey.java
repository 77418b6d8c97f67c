/*
 * Keys a configured counter series by wrapping one counter record and answering every key question
 * from it. Equality and hashing use only the record's key number and alias. Two records with the
 * same key and alias therefore name the same series, even when their other fields differ.
 */
package com.belbelio.streamline.analysis.model;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.DeviceType;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The series of a counter that the capture configured: one of its counter records.
 */
public final class StaticCounterSeriesKey implements ICounterSeriesKey {
    private final @NonNull CounterRecord counterRecord;

    public StaticCounterSeriesKey(@NonNull CounterRecord counterRecord) {
        this.counterRecord = counterRecord;
    }

    public @NonNull CounterRecord getCounterRecord() {
        return counterRecord;
    }

    @Override
    public boolean isMapCounterToActivity() {
        // Any non-empty activity makes the counter map to activities; an empty one leaves its
        // values as counts.
        return !counterRecord.getActivity().isEmpty();
    }

    @Override
    public @Nullable String getTracepointArg() {
        return counterRecord.getArg();
    }

    /**
     * Any sample of the counter is named after it.
     */
    @Override
    public @Nullable String getArbitraryBacktraceSourceName() {
        // A record titled "CPU" and named "Cycles" gives "CPU: Cycles"; this never returns null.
        return counterRecord.getTitle() + ": " + counterRecord.getName();
    }

    /**
     * A counter sampled every so many events (its event count) is an event-based sampling source.
     */
    @Override
    public @Nullable String getBacktraceSourceNameIfEbsCounter() {
        // An event count of zero or below means the counter is not sampled every so many events,
        // so null is returned.
        return (counterRecord.getEventCount() > 0) ? getArbitraryBacktraceSourceName() : null;
    }

    @Override
    public @NonNull DeviceType getDeviceTypeOrDefault() {
        return counterRecord.getDeviceTypeOrDefault();
    }

    @Override
    public boolean isThreadCounter() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // The class is final, so instanceof accepts only other static keys; the record's other
        // fields do not affect equality.
        return (obj instanceof StaticCounterSeriesKey)
                && ((StaticCounterSeriesKey) obj).counterRecord.getKey() == counterRecord.getKey()
                && ((StaticCounterSeriesKey) obj).counterRecord.getAlias().equals(counterRecord.getAlias());
    }

    @Override
    public int hashCode() {
        return counterRecord.getKey() * 31 + counterRecord.getAlias().hashCode();
    }

    @Override
    public String toString() {
        // The text is only the alias, so keys that differ only in key number print the same.
        return counterRecord.getAlias();
    }
}
