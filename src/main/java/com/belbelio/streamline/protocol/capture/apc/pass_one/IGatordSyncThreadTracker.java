/*
 * Declares the calls through which pass one feeds in scheduler switches, thread names and the
 * nosync flag, and then asks whether a local clock base can be derived and what it is.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_one;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Finds the local clock base from what gatord's sync thread shows in the capture.
 */
public interface IGatordSyncThreadTracker {
    boolean canCalculateLocalClockBase();

    @Nullable
    Long getLocalClockBase(long monotonicDeltaBase);

    void trackSwitch(long localClock, int tid);

    void setNoSync(boolean nosync);

    void trackComm(int tid, @NonNull String comm, @Nullable Long localClock);
}
