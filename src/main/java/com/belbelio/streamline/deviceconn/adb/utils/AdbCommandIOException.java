/*
 * Turns a failed command result into an IOException whose message joins the caller's text, the
 * status in parentheses and the joined errors and output, e.g. push failed (status): text.
 */
package com.belbelio.streamline.deviceconn.adb.utils;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * An adb command that failed; the message carries its status, errors and output.
 */
public class AdbCommandIOException extends IOException {
    private static final long serialVersionUID = 1L;

    public AdbCommandIOException(@NonNull String message, @NonNull InteractiveCommandResult result) {
        super(message + " (" + result.status + "): " + result.errorsAndOutputJoined());
    }
}
