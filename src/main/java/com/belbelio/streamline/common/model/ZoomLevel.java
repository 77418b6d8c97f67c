/*
 * Lists the call path bin sizes, each ten times the one before. Declaration order matters, because
 * Scales takes values() as finest first.
 */
package com.belbelio.streamline.common.model;

/** One bin size of the call path timeline, in ticks (microseconds) per bin. */
public enum ZoomLevel {
    /** 1 ms bins */
    MS_1(1_000),
    /** 10 ms bins */
    MS_10(10_000),
    /** 100 ms bins */
    MS_100(100_000),
    /** 1 s bins */
    S_1(1_000_000);

    private final int callPathTicks;

    private ZoomLevel(int callPathTicks) {
        this.callPathTicks = callPathTicks;
    }

    /** Microseconds per call path bin */
    public int getCallPathTicks() {
        return callPathTicks;
    }
}
