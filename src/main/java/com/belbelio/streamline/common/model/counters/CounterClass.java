/*
 * Maps the counter class attribute between XML text and enum values. toString is the form written
 * back, so a value read and written again comes out in lower case.
 */
package com.belbelio.streamline.common.model.counters;

import org.eclipse.jdt.annotation.Nullable;

/** How the values of a counter are to be understood; {@link #toString()} gives its XML value. */
public enum CounterClass {
    /** Each value is the change since the previous one */
    DELTA("delta"),
    /** Each value is the current level */
    ABSOLUTE("absolute"),
    /** A single value for the whole capture */
    CONSTANT("constant"),
    /** Values are activity switches */
    ACTIVITY("activity");

    private final String xmlValue;

    private CounterClass(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    /** The class with the given XML value; {@link #DELTA} when absent or unknown. */
    public static CounterClass getCounterClass(@Nullable String value) {
        for (CounterClass c : values()) {
            // The match ignores case, so "Absolute" gives ABSOLUTE. A null value never matches,
            // since equalsIgnoreCase(null) is false, and falls through to DELTA.
            if (c.xmlValue.equalsIgnoreCase(value)) {
                return c;
            }
        }
        return DELTA;
    }

    public boolean isConstant() {
        return this == CONSTANT;
    }

    public boolean isActivity() {
        return this == ACTIVITY;
    }

    public boolean isAbsolute() {
        return this == ABSOLUTE;
    }

    @Override
    public String toString() {
        return xmlValue;
    }
}
