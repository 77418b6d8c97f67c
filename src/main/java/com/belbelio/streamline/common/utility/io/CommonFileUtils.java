/*
 * Static helpers for files and closeables; the private constructor keeps the class from being
 * instantiated.
 */
package com.belbelio.streamline.common.utility.io;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * File helpers of the common layer.
 */
public final class CommonFileUtils {
    private CommonFileUtils() {
    }

    /** @return the file to use for {@code file}: the file itself */
    public static @NonNull File getFile(@NonNull File file) {
        // Returns the argument unchanged, so the caller gets back the same File object it passed
        // in.
        return file;
    }

    /** Closes {@code closeable} unless null, ignoring any failure. */
    public static void ignoredClose(@Nullable AutoCloseable closeable) {
        if (closeable != null) {
            try {
                // Any Exception from close, checked or unchecked, is swallowed here, so a failing
                // close never reaches the caller.
                closeable.close();
            } catch (Exception ignored) {
                // ignored, as the name says
            }
        }
    }
}
