/*
 * Holds an executable path's text and a flag that tells whether it names no file. The base name
 * and the Android package are read from the text alone. Equality and hashing ignore the flag.
 */
package com.belbelio.streamline.analysis.model.threads;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An executable path held as its text; equal when the texts are.
 */
final class ExecutablePath implements IExecutablePath {
    /**
     * Group 1 takes /data/app/PKG-SUFFIX/..., with an optional ~~ segment before it; group 2 takes
     * /data/data/PKG/.... The package must start with a letter.
     */
    private static final Pattern ANDROID_PACKAGE = Pattern.compile(
            "^/data/(?:app/(?:~~[^/]*/)?([A-Za-z][\\w.]*)-[^/]*|data/([A-Za-z][\\w.]*))/.*");

    private final @NonNull String path;
    private final boolean abstractPath;

    ExecutablePath(@NonNull String path, boolean abstractPath) {
        this.path = path;
        this.abstractPath = abstractPath;
    }

    @Override
    public @NonNull String getBaseName() {
        // With no '/', lastIndexOf gives -1, so the whole text is returned; a path ending in '/'
        // gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public @Nullable String extractAndroidPackageName() {
        Matcher matcher = ANDROID_PACKAGE.matcher(path);
        if (!matcher.matches()) {
            return null;
        }
        // Only one group can match: "/data/app/org.sample.app-1/base.apk" gives "org.sample.app"
        // from group 1, and "/data/data/org.sample.app/f" gives it from group 2.
        return (matcher.group(1) != null) ? matcher.group(1) : matcher.group(2);
    }

    @Override
    public boolean isAbstractPath() {
        return abstractPath;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ExecutablePath) && ((ExecutablePath) obj).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
