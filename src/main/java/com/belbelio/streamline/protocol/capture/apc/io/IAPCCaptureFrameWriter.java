/*
 * Write side of a capture: each call appends the bytes as a frame and returns the frame with its
 * address.
 */
package com.belbelio.streamline.protocol.capture.apc.io;

import java.io.Closeable;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Appends frames to a capture.
 */
public interface IAPCCaptureFrameWriter extends Closeable {
    @Override
    void close();

    @NonNull
    APCFrame writeFrame(byte @NonNull [] data) throws IOException;
}
