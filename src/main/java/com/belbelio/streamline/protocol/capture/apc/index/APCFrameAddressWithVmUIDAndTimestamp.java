/*
 * Pairs a frame address with its VM and mapped time so frames from all VMs can be merged into one
 * timeline.
 */
package com.belbelio.streamline.protocol.capture.apc.index;

import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.time.ITimestampMapper;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A frame of a VM at its mapped time; ordered by time, then wire order.
 */
public final class APCFrameAddressWithVmUIDAndTimestamp implements Comparable<APCFrameAddressWithVmUIDAndTimestamp> {
    public final @NonNull APCFrameAddress address;
    public final long vmUID;
    public final long timestamp;

    public APCFrameAddressWithVmUIDAndTimestamp(@NonNull APCFrameAddress address, long vmUID, long timestamp) {
        this.address = address;
        this.vmUID = vmUID;
        this.timestamp = timestamp;
    }

    @Override
    public int compareTo(APCFrameAddressWithVmUIDAndTimestamp o) {
        // Ties in time fall back to wire order, e.g. two frames at time 500 in files 0 and 1 sort
        // the file 0 frame first, so the order never depends on input order.
        final int r = ITimestampMapper.compare(timestamp, o.timestamp);
        return r != 0 ? r : address.compareTo(o.address);
    }

    @Override
    public String toString() {
        return String.format("%d: %s (vm %d)", Long.valueOf(timestamp), address, Long.valueOf(vmUID));
    }
}
