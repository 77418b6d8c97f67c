/*
 * Holds call path timeline constants derived from ZoomLevel: 1,000 microsecond ticks times 1,000
 * gives 1,000,000 ns per finest bin. The levels array follows enum declaration order.
 */
package com.belbelio.streamline.common.model;

/** The bin sizes of the call path timeline. */
public final class Scales {
    /** Nanoseconds in one bin of the finest call path zoom level */
    public static final long NANOSECONDS_PER_DENSEST_CALLPATH_BIN = ZoomLevel.MS_1.getCallPathTicks() * 1_000L;

    /** The call path zoom levels, finest first; each bin size is a multiple of the one before */
    public static final ZoomLevel[] CALLPATH_BINS_PER_SECOND = ZoomLevel.values();

    private Scales() {
    }
}
