/*
 * Holds one shared comparator for function names. The private constructor prevents instances.
 */
package com.belbelio.streamline.report.model;

import com.belbelio.utils.text.NumericStringComparator;

import java.util.Comparator;

/**
 * Orders function names as a reader expects: case ignored, numbers by value; names that are still
 * equal by their characters.
 */
public final class FunctionNameComparator {
    /** The order of function names */
    public static final Comparator<String> COMPARATOR = (a, b) -> {
        int result = NumericStringComparator.caselessCompareStrings(a, b);
        // compareTo returns 0 only for identical strings. So names that differ only in case still
        // get a fixed order, and the order agrees with equals.
        return result != 0 ? result : a.compareTo(b);
    };

    private FunctionNameComparator() {
    }
}
