package com.belbelio.streamline.common.model.counters;

/** Texts of the counter model. */
public final class ModelMessages {
    /** Name of a counter that has none */
    public static String UNNAMED = "Unnamed"; //$NON-NLS-1$
    /** Title of a counter that has none */
    public static String UNTITLED = "Untitled"; //$NON-NLS-1$

    private ModelMessages() {
    }
}
