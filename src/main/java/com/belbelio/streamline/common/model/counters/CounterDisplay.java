/*
 * Maps the counter display attribute between XML text and enum values, with a fallback that
 * depends on the counter class.
 */
package com.belbelio.streamline.common.model.counters;

import org.eclipse.jdt.annotation.Nullable;

/** How the values of a counter are combined for display; {@link #toString()} gives its XML value. */
public enum CounterDisplay {
    /** Values are summed */
    ACCUMULATE("accumulate"),
    /** Values are averaged */
    AVERAGE("average");

    private final String xmlValue;

    private CounterDisplay(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    /**
     * The display with the given XML value; when absent or unknown, deltas accumulate and every
     * other class averages.
     */
    public static CounterDisplay getDisplay(@Nullable String value, @Nullable CounterClass counterClass) {
        for (CounterDisplay d : values()) {
            if (d.xmlValue.equalsIgnoreCase(value)) {
                return d;
            }
        }
        // Only reached when the text matched nothing, so an explicit value wins. getDisplay(null,
        // ABSOLUTE) gives AVERAGE, while getDisplay("accumulate", ABSOLUTE) returns ACCUMULATE
        // before this line. A null class counts as delta.
        return (counterClass == null || counterClass == CounterClass.DELTA) ? ACCUMULATE : AVERAGE;
    }

    /** The display of a delta counter */
    public static CounterDisplay getDefault() {
        return ACCUMULATE;
    }

    @Override
    public String toString() {
        return xmlValue;
    }
}
