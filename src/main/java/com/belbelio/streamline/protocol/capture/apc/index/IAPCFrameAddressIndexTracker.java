/*
 * Write side of the frame index: pass one calls it for each timed record and each external data
 * chunk as frames are parsed.
 */
package com.belbelio.streamline.protocol.capture.apc.index;

import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.ExternalProtocolMessageProperties;
import com.belbelio.streamline.protocol.capture.apc.time.Timestamp;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Learns, while the frames are read, when each frame happened and where external messages lie.
 */
public interface IAPCFrameAddressIndexTracker {
    void frameExternal(@NonNull APCFrameAddress address, @NonNull ExternalProtocolMessageProperties message);

    void frameTimestamp(@NonNull APCFrameAddress address, long vmUID, @NonNull Timestamp timestamp);

    /**
     * For perf frames; APCPassOne passes the CPU of the perf record as the device number.
     */
    void perfFrameTimestamp(@NonNull APCFrameAddress address, long vmUID, @NonNull Timestamp timestamp,
            int deviceNumber);

    void removeDeferredFrame(long vmUID, @NonNull APCFrameAddress address);
}
