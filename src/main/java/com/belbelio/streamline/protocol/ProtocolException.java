/*
 * Signals a capture that cannot be parsed, tagging each failure with a Reason that callers read
 * from the public field instead of parsing the message.
 */
package com.belbelio.streamline.protocol;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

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
        // The message is just the reason's constant name, e.g. FAILED_TO_READ_FRAME_CONTENTS.
        super(reason.name());
        this.reason = reason;
    }

    /**
     * @param message what failed and where, e.g. the frame's file and offset
     */
    public ProtocolException(@NonNull Reason reason, @NonNull String message, @Nullable Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }
}
