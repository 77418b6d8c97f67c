/*
 * Base for keys named only by a title and a name. Every key question gets a fixed answer (no
 * activity, tracepoint field or backtrace source; system-wide; not per thread), and subclasses
 * override only what differs. Equality, hashing and text all derive from the two strings.
 */
package com.belbelio.streamline.analysis.model;

import com.belbelio.streamline.common.model.topology.DeviceType;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The system-wide series of a counter named by its title and name, whose values are counts;
 * keys of one class are equal when their titles and names are.
 */
public abstract class NamedCounterSeriesKey implements ICounterSeriesKey {
    public final @NonNull String title;
    public final @NonNull String name;

    protected NamedCounterSeriesKey(@NonNull String title, @NonNull String name) {
        this.title = title;
        this.name = name;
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
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Because the exact classes must match, a dynamic key and a kernel-annotation key with the
        // same title and name stay distinct series.
        return (obj != null) && (obj.getClass() == getClass()) && ((NamedCounterSeriesKey) obj).title.equals(title)
                && ((NamedCounterSeriesKey) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        return title.hashCode() * 31 + name.hashCode();
    }

    @Override
    public String toString() {
        // Title "Atrace" and name "fps" print as "Atrace_fps", but the text is not unique: "a_b"
        // with "c" prints the same as "a" with "b_c".
        return title + "_" + name;
    }
}
