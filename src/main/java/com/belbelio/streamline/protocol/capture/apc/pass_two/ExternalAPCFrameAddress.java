/*
 * Immutable value pairing a frame address with the earliest and latest mapped timestamps of its
 * message, printed as address[earliest..latest].
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One message of an external channel with the span of its mapped timestamps.
 */
public final class ExternalAPCFrameAddress {
    public final @NonNull APCFrameAddress address;
    /**
     * The constructor stores both bounds exactly as given and does not check that earliest is at
     * most latest.
     */
    public final long earliestTimestamp;
    public final long latestTimestamp;

    public ExternalAPCFrameAddress(@NonNull APCFrameAddress address, long earliestTimestamp, long latestTimestamp) {
        this.address = address;
        this.earliestTimestamp = earliestTimestamp;
        this.latestTimestamp = latestTimestamp;
    }

    @Override
    public String toString() {
        return address + "[" + earliestTimestamp + ".." + latestTimestamp + "]";
    }
}
