/*
 * Subclasses IOException so it passes through ordinary I/O throws clauses, while a catch on this
 * type tells a rejected login apart from other failures. The cause may be null.
 */
package com.belbelio.streamline.deviceconn.ssh;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An SSH target rejected the password or keys.
 */
public class InvalidCredentialException extends IOException {
    private static final long serialVersionUID = 1L;

    public InvalidCredentialException(@NonNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
