/*
 * Defines a two-way text channel read one line at a time: callers poll nextLine until it returns
 * null, handle each complete or partial line, write input back with send, and check isConnected to
 * learn whether more output can still come.
 */
package com.belbelio.streamline.deviceconn;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A connection that gives lines of output and takes text as input.
 */
public interface ITerminalConnection {
    /**
     * One line of output; a partial line is the text received so far of a line not yet ended.
     */
    public static final class TerminalLine {
        /**
         * True only once the line has ended; ProcessCommand's collectors keep only lines with this
         * set.
         */
        public final boolean complete;
        public final @NonNull String line;

        public TerminalLine(boolean complete, @NonNull String line) {
            this.complete = complete;
            this.line = line;
        }
    }

    boolean isConnected();

    /**
     * @return the next line, or null when none is waiting
     */
    @Nullable TerminalLine nextLine() throws IOException;

    void send(@NonNull String text) throws IOException;
}
