/*
 * Locates one external message in a frame: the channel it belongs to and the span of frame bytes
 * that holds its data.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import org.eclipse.jdt.annotation.NonNull;

/**
 * An external message within a frame: its channel and where its bytes lie in the frame.
 */
public final class ExternalProtocolMessageProperties {
    public final @NonNull ExternalProtocolChannel channel;
    /**
     * Counted from the start of the frame's data, with length bytes from there.
     */
    public final int offsetInFrame;
    public final int length;

    public ExternalProtocolMessageProperties(@NonNull ExternalProtocolChannel channel, int offsetInFrame, int length) {
        this.channel = channel;
        this.offsetInFrame = offsetInFrame;
        this.length = length;
    }
}
