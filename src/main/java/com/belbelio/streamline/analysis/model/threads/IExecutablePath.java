/*
 * Names the image a thread runs from. It gives shared constants for the idle and kernel images and
 * a factory that decides abstractness from a leading slash.
 */
package com.belbelio.streamline.analysis.model.threads;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The path of an executable image: a file, or an abstract name such as the kernel's or an
 * Android package's.
 */
public interface IExecutablePath {
    @NonNull
    IExecutablePath IDLE = new ExecutablePath("[idle]", true);
    @NonNull
    IExecutablePath KERNEL = new ExecutablePath("[kernel]", true);

    /**
     * @return a path that is abstract unless it starts with '/'
     */
    static @NonNull IExecutablePath createFromPath(@NonNull String path) {
        // "/system/lib/libc.so" makes a file path and "[vdso]" an abstract one; each call builds a
        // new object, which is compared by its text.
        return new ExecutablePath(path, !path.startsWith("/"));
    }

    /**
     * @return the last element of the path
     */
    @NonNull
    String getBaseName();

    /**
     * @return the package of an installed Android application's file (/data/app/PACKAGE-.../...,
     *         /data/data/PACKAGE/...), or null
     */
    @Nullable
    String extractAndroidPackageName();

    /**
     * @return true when the path names no file
     */
    boolean isAbstractPath();
}
