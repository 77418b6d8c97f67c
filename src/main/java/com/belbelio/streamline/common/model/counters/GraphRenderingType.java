/*
 * Maps the chart rendering attribute between XML text and enum values.
 */
package com.belbelio.streamline.common.model.counters;

import org.eclipse.jdt.annotation.Nullable;

/** How a counter's chart is drawn; {@link #toString()} gives its XML value. */
public enum GraphRenderingType {
    /** The chart's own choice */
    DEFAULT(""),
    /** A line */
    LINE("line"),
    /** Bars */
    BAR("bar");

    private final String xmlValue;

    private GraphRenderingType(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    /** The type with the given XML value; {@link #DEFAULT} when absent or unknown. */
    public static GraphRenderingType get(@Nullable String value) {
        for (GraphRenderingType t : values()) {
            // Case is ignored, so "BAR" gives BAR. A null value matches nothing and yields
            // DEFAULT, as does any unrecognised text.
            if (t.xmlValue.equalsIgnoreCase(value)) {
                return t;
            }
        }
        return DEFAULT;
    }

    @Override
    public String toString() {
        return xmlValue;
    }
}
