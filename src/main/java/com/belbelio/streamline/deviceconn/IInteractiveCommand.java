/*
 * Adds to a terminal connection the means to wait for lines and for the command's end, turning
 * thread interrupts into InterruptedIOException so callers deal only with IOException.
 */
package com.belbelio.streamline.deviceconn;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A running command: its output lines, its input, and its status once it has ended.
 */
public interface IInteractiveCommand extends ITerminalConnection, Closeable {
    /**
     * Waits until a line arrives or the command disconnects.
     *
     * @return the next line, or null when the command has disconnected with nothing left
     */
    default @Nullable TerminalLine nextLineOrWait() throws IOException {
        while (true) {
            // The connection state is read before the line, so a line that arrives just before
            // disconnecting is still returned; null comes back only when the command had already
            // disconnected before an empty read.
            final boolean connected = isConnected();
            final TerminalLine line = nextLine();
            if ((line != null) || !connected) {
                return line;
            }
            try {
                // Polls every millisecond until a line arrives or the command disconnects.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    }

    @NonNull List<@NonNull String> collectAllRemainingOutputAndWaitForExit() throws IOException;

    @Nullable List<@NonNull String> getErrorLines();

    /**
     * @return the status, or null while the command runs
     */
    IBasicInteractiveShell.@Nullable CommandStatus getExitCode();

    IBasicInteractiveShell.@NonNull CommandStatus waitForExitInterruptible() throws InterruptedException;

    default IBasicInteractiveShell.@NonNull CommandStatus waitForExit() throws IOException {
        try {
            return waitForExitInterruptible();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }
}
