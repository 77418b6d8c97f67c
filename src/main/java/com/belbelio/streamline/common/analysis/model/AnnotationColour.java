/*
 * Wraps a 32-bit ARGB value as an immutable colour, with a few fixed colours and a palette that
 * cycles for numbered items. Equality and hash both use the raw value.
 */
package com.belbelio.streamline.common.analysis.model;

/** The colour of an annotation, as 0xAARRGGBB. */
public final class AnnotationColour {
    /**
     * Same value as the first palette entry, so mapCyclicColour(0) equals the default colour.
     */
    private static final int DEFAULT_COLOUR = 0xFF4F81BD;
    /** Colours handed out in turn by {@link #mapCyclicColour(int)} */
    private static final int[] CYCLIC_COLOURS = { 0xFF4F81BD, 0xFFC0504D, 0xFF9BBB59, 0xFF8064A2, 0xFF4BACC6,
            0xFFF79646, 0xFF2C4D75, 0xFF772C2A };

    /** The colour of annotations that name none */
    public static final AnnotationColour DEFAULT_COLOUR_OBJ = new AnnotationColour();
    /** The colour of warnings */
    public static final AnnotationColour WARNING_COLOUR = new AnnotationColour(0xFFFF0000);
    /** The colour of warnings that must stand apart from {@link #WARNING_COLOUR} */
    public static final AnnotationColour ALT_WARNING_COLOUR = new AnnotationColour(0xFFFF8000);

    private final int argb;

    /** The default colour */
    public AnnotationColour() {
        this(DEFAULT_COLOUR);
    }

    public AnnotationColour(int argb) {
        this.argb = argb;
    }

    /** The n-th colour of a fixed palette, starting again after its end */
    public static AnnotationColour mapCyclicColour(int n) {
        // floorMod keeps the index in 0..7 for any n, negatives included: n = 9 gives entry 1 and
        // n = -1 gives entry 7.
        return new AnnotationColour(CYCLIC_COLOURS[Math.floorMod(n, CYCLIC_COLOURS.length)]);
    }

    /** The colour as 0xAARRGGBB */
    public int toInt() {
        return argb;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof AnnotationColour other) && other.argb == argb;
    }

    @Override
    public int hashCode() {
        return argb;
    }

    @Override
    public String toString() {
        // Always prints eight hex digits with leading zeros, e.g. 0xFF0000 prints as 0x00FF0000.
        return String.format("0x%08X", Integer.valueOf(argb));
    }
}
