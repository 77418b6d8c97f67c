/*
 * Static helpers that pass warning and information messages, which may be null, on to the logger
 * of the given plug-in, so callers need no logger of their own.
 */
package com.belbelio.streamline.common.utility.io;

import com.belbelio.streamline.common.CommonPlugin;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Writes messages to the log of a plug-in.
 */
public final class StdLog {
    private StdLog() {
    }

    /** Logs a warning message to {@code plugin}'s log. */
    public static void warn(@NonNull CommonPlugin plugin, @Nullable String message) {
        plugin.getLogger().warning(message);
    }

    /** Logs an information message to {@code plugin}'s log. */
    public static void info(@NonNull CommonPlugin plugin, @Nullable String message) {
        plugin.getLogger().info(message);
    }
}
