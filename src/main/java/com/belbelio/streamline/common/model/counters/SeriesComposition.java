/*
 * Maps the chart series composition attribute between XML text and enum values.
 */
package com.belbelio.streamline.common.model.counters;

import org.eclipse.jdt.annotation.Nullable;

/** How the series of one chart are put together; {@link #toString()} gives its XML value. */
public enum SeriesComposition {
    /** The chart's own choice */
    DEFAULT(""),
    /** Series stacked on each other */
    STACKED("stacked"),
    /** Series drawn over each other */
    OVERLAY("overlay");

    private final String xmlValue;

    private SeriesComposition(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    /** The composition with the given XML value; {@link #DEFAULT} when absent or unknown. */
    public static SeriesComposition get(@Nullable String value) {
        for (SeriesComposition s : values()) {
            // The comparison ignores case, so "Overlay" gives OVERLAY. A null or unrecognised
            // value gives DEFAULT.
            if (s.xmlValue.equalsIgnoreCase(value)) {
                return s;
            }
        }
        return DEFAULT;
    }

    @Override
    public String toString() {
        return xmlValue;
    }
}
