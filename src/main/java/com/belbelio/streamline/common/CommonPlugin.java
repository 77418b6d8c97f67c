/*
 * Routes the common layer's log messages through one java.util.logging Logger, held by an eagerly
 * created singleton. Each static method picks a level and delegates to one private log method.
 */
package com.belbelio.streamline.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The common layer's log: errors, warnings and information go to its {@link Logger}.
 */
public final class CommonPlugin {
    private static final @NonNull CommonPlugin INSTANCE = new CommonPlugin();

    /**
     * Logger.getLogger returns the same logger for a given name, so other code asking for this
     * name shares it.
     */
    private final @NonNull Logger logger = Logger.getLogger("com.belbelio.streamline.common");

    private CommonPlugin() {
    }

    /** @return the one instance */
    public static @NonNull CommonPlugin getInstance() {
        return INSTANCE;
    }

    /** @return the logger that this plug-in's messages go to */
    public @NonNull Logger getLogger() {
        return logger;
    }

    /**
     * The text logged is the message if given, otherwise the throwable's message, otherwise empty
     * text. String.valueOf turns a null throwable message into "null". The throwable, if any, is
     * passed along too.
     */
    private static void log(@NonNull Level level, @Nullable String message, @Nullable Throwable t) {
        INSTANCE.logger.log(level, message != null ? message : t != null ? String.valueOf(t.getMessage()) : "", t);
    }

    /** Logs an error message. */
    public static void error(@Nullable String message) {
        log(Level.SEVERE, message, null);
    }

    /** Logs an error. */
    public static void error(@NonNull Throwable t) {
        log(Level.SEVERE, null, t);
    }

    /** Logs a warning message. */
    public static void warning(@Nullable String message) {
        log(Level.WARNING, message, null);
    }

    /** Logs a warning. */
    public static void warning(@NonNull Throwable t) {
        log(Level.WARNING, null, t);
    }

    /** Logs a warning message with its cause. */
    public static void warning(@Nullable String message, @Nullable Throwable t) {
        log(Level.WARNING, message, t);
    }

    /** Logs an information message, with a cause if not null. */
    public static void info(@Nullable String message, @Nullable Throwable t) {
        log(Level.INFO, message, t);
    }
}
