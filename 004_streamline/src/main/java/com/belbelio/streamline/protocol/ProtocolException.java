package com.belbelio.streamline.protocol;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The capture's bytes break the protocol: a frame or one of its values could not be read.
 */
public class ProtocolException extends IOException {
    private static final long serialVersionUID = 1L;

    public enum Reason {
        FAILED_TO_READ_FRAME_LENGTH, FAILED_TO_READ_FRAME_CONTENTS
    }

    public final @NonNull Reason reason;

    public ProtocolException(@NonNull Reason reason) {
        super(reason.name());
        this.reason = reason;
    }
}
