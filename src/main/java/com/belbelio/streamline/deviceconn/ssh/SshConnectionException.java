/*
 * Extends IOException so it passes through ordinary I/O throws clauses. The two constructors
 * differ only in whether an underlying cause, possibly null, is kept.
 */
package com.belbelio.streamline.deviceconn.ssh;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An SSH target could not be reached or connected to.
 */
public class SshConnectionException extends IOException {
    private static final long serialVersionUID = 1L;

    public SshConnectionException(@NonNull String message) {
        super(message);
    }

    public SshConnectionException(@NonNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
