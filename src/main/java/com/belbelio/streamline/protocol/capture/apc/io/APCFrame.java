/*
 * Couples a frame's raw bytes with the address they were read from, so later stages can refer back
 * to them.
 */
package com.belbelio.streamline.protocol.capture.apc.io;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A frame's bytes and where they lie.
 */
public final class APCFrame {
    public final @NonNull APCFrameAddress address;
    public final byte @NonNull [] data;

    public APCFrame(@NonNull APCFrameAddress address, byte @NonNull [] data) {
        this.address = address;
        this.data = data;
    }
}
