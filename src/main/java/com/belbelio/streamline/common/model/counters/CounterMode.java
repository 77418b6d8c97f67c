/*
 * Reads the counter mode attribute; unlike the other counter enums, the result can be null.
 */
package com.belbelio.streamline.common.model.counters;

import org.eclipse.jdt.annotation.Nullable;

/** Whether a counter has one series per core or one for the system. */
public enum CounterMode {
    /** One series per core */
    PER_CORE("per-core"),
    /** One series for the whole system */
    SYSTEM_WIDE("system-wide");

    /** The value of the mode attribute */
    public final String xmlValue;

    private CounterMode(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    /**
     * The mode named by the attribute; else {@link #PER_CORE} for a per-cpu counter, else null.
     */
    public static @Nullable CounterMode read(@Nullable String modeAttr, boolean perCpu) {
        for (CounterMode m : values()) {
            // Matching here is exact and case-sensitive, so "System-Wide" matches nothing. Then
            // read("System-Wide", false) gives null, and read(null, true) gives PER_CORE.
            if (m.xmlValue.equals(modeAttr)) {
                return m;
            }
        }
        return perCpu ? PER_CORE : null;
    }
}
