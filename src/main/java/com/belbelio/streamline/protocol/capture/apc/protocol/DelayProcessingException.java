/*
 * An IOException for a timestamp whose clock is not yet synchronised. Its type marks the frame's
 * processing as one to delay rather than a failure.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol;

import java.io.IOException;

/**
 * A timestamp can't be mapped yet: the clock it was taken from is not synchronised until a later
 * frame.
 */
public class DelayProcessingException extends IOException {
    /**
     * Needed because IOException is Serializable.
     */
    private static final long serialVersionUID = 1L;

    public DelayProcessingException(String message) {
        super(message);
    }
}
