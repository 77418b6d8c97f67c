/*
 * Decodes the frames of one protocol version. process takes a frame's address and bytes and
 * reports what it decodes to the consumer, which routes the events by VM.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol;

import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Decodes the frames of one protocol version into protocol events.
 */
public interface IAPCProtocolVersionPassAdapter {
    /**
     * May throw any IOException, such as DelayProcessingException, for a frame it can't handle
     * yet.
     */
    void process(@NonNull IGatorProtocolEventConsumer consumer, @NonNull APCFrameAddress address, byte @NonNull [] data)
            throws IOException;
}
