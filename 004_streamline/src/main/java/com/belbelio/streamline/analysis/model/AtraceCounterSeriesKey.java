package com.belbelio.streamline.analysis.model;

import com.belbelio.streamline.common.model.counters.CounterClass;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.DeviceType;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The series of an atrace counter, named by the application.
 */
public final class AtraceCounterSeriesKey implements ICounterSeriesKey {
    public static final @NonNull String TITLE = "Atrace";

    public final @NonNull String name;

    public AtraceCounterSeriesKey(@NonNull String name) {
        this.name = name;
    }

    /**
     * @return an absolute counter of that name under the title {@link #TITLE}
     */
    public @NonNull CounterRecord getCounterRecord() {
        CounterRecord record = new CounterRecord("atrace_" + name, TITLE, name, "Atrace counter " + name, null);
        record.setCounterClass(CounterClass.ABSOLUTE);
        return record;
    }

    @Override
    public boolean isMapCounterToActivity() {
        return false;
    }

    @Override
    public @Nullable String getTracepointArg() {
        return null;
    }

    @Override
    public @Nullable String getArbitraryBacktraceSourceName() {
        return null;
    }

    @Override
    public @Nullable String getBacktraceSourceNameIfEbsCounter() {
        return null;
    }

    @Override
    public @NonNull DeviceType getDeviceTypeOrDefault() {
        return DeviceType.SYSTEM_WIDE;
    }

    @Override
    public boolean isThreadCounter() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof AtraceCounterSeriesKey) && ((AtraceCounterSeriesKey) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return TITLE + "_" + name;
    }
}
