/*
 * Holds the fallback display texts the counter model uses when a counter lacks a name or title.
 */
package com.belbelio.streamline.common.model.counters;

/** Texts of the counter model. */
public final class ModelMessages {
    /** Name of a counter that has none */
    public static String UNNAMED = "Unnamed";
    /** Title of a counter that has none */
    public static String UNTITLED = "Untitled";

    private ModelMessages() {
    }
}
