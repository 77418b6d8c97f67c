/*
 * Names the clock a Timestamp's value is on; the order of the constants is the first sort key of
 * Timestamp.compareTo, so BEFORE_START sorts before all others.
 */
package com.belbelio.streamline.protocol.capture.apc.time;

/**
 * The clock a timestamp was taken from.
 */
public enum ClockSource {
    /**
     * Before the capture started: the event has no time of its own.
     */
    BEFORE_START,
    /**
     * Time since the capture's monotonic start.
     */
    MONOTONIC_DELTA,
    MONOTONIC_RAW,
    /**
     * The target's local clock where known, otherwise its raw monotonic clock.
     */
    LOCAL_CLOCK_OR_MONOTONIC_RAW
}
