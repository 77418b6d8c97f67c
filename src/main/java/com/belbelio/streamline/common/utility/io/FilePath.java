/*
 * Handles '/'-separated path strings on their own, asking the file system only for a File's
 * absolute path. rootLength finds a leading root, "/" or a drive such as "C:/". The public methods
 * first turn '\' into '/', and most pass the path through normalizeFullPath before taking it
 * apart. The leaf and parent code can therefore rely on single separators and on no trailing
 * separator except on a bare root.
 */
package com.belbelio.streamline.common.utility.io;

import com.belbelio.utils.NullChecking;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Operations on path strings with '/' separators (a '\' is read as '/'), whatever the host system. A full
 * path starts at a root: "/" or a drive such as "C:/".
 */
public final class FilePath {
    /** The separator of normalized paths. */
    public static final @NonNull String PATH_SEPARATOR = "/";

    private FilePath() {
    }

    /** @return the length of the root at the start of the '/'-separated {@code path}: 0, 1 or 3 */
    private static int rootLength(@NonNull String path) {
        if (path.startsWith(PATH_SEPARATOR)) {
            return 1;
        }
        // A drive root needs a letter, a colon and a slash: "C:/a" gives 3, while "C:a" gives 0
        // and is treated as relative.
        if (path.length() >= 3 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':' && path.charAt(2) == '/') {
            return 3;
        }
        return 0;
    }

    /** @return true if {@code path} starts at a root */
    public static boolean isFullPath(@NonNull String path) {
        return rootLength(path.replace('\\', '/')) > 0;
    }

    /**
     * @return {@code path} with '/' separators, no empty or "." parts, ".." parts resolved where they can
     *         be, and no trailing separator except on a root; null for null
     */
    public static @Nullable String normalizeFullPath(@Nullable String path) {
        if (path == null) {
            return null;
        }
        final String slashed = path.replace('\\', '/');
        final int rootLength = rootLength(slashed);
        final Deque<String> parts = new ArrayDeque<>();
        // Splitting after the root yields empty parts for doubled slashes, as "a//b" gives "a",
        // "", "b"; those are dropped below along with ".".
        for (String part : slashed.substring(rootLength).split(PATH_SEPARATOR)) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            // A ".." removes the previous part unless nothing is left or the previous part is
            // itself a kept "..". Under a root a leading ".." is dropped, since nothing is above
            // the root, while a relative path keeps it. So "/a/../../b" gives "/b", and
            // "a/../../b" gives "../b".
            if (part.equals("..") && !parts.isEmpty() && !parts.peekLast().equals("..")) {
                parts.removeLast();
            } else if (!part.equals("..") || rootLength == 0) {
                parts.addLast(part);
            }
        }
        // The root keeps its own slash, so a bare root stays "/" or "C:/", other paths end without
        // a separator, and an empty relative path gives "".
        return slashed.substring(0, rootLength) + String.join(PATH_SEPARATOR, parts);
    }

    /** @return {@code child} if it is a full path, else {@code child} under {@code base}; normalized */
    public static @NonNull String getFullPath(@NonNull String base, @NonNull String child) {
        // A base that already ends with a separator does no harm, since normalizing drops the
        // empty part: "/a/" and "b" give "/a/b".
        final String result = isFullPath(child) ? child : base + PATH_SEPARATOR + child;
        // normalizeFullPath returns null only for null input, and the input here is never null.
        return NullChecking.neverNull(normalizeFullPath(result));
    }

    /** @return the normalized absolute path of {@code file} */
    public static @NonNull String getFullPath(@NonNull File file) {
        // Where the host uses '\' in absolute paths, normalizing turns them into '/'.
        return NullChecking.neverNull(normalizeFullPath(file.getAbsolutePath()));
    }

    /** @return the last part of {@code path}; for a root, the root without its separator; null for null */
    public static @Nullable String getLeafName(@Nullable String path) {
        final String normalized = normalizeFullPath(path);
        if (normalized == null) {
            return null;
        }
        final int rootLength = rootLength(normalized);
        // A bare root has no part after it, so the root without its trailing slash is returned:
        // "/" gives "" and "C:/" gives "C:". An empty relative path also lands here and gives "".
        if (rootLength == normalized.length()) {
            return normalized.substring(0, Math.max(0, rootLength - 1));
        }
        // Otherwise the text after the last slash is taken, never starting inside the root:
        // "C:/a/b" gives "b", "C:/a" gives "a", and "a" with no slash starts at 0.
        return normalized.substring(Math.max(normalized.lastIndexOf('/') + 1, rootLength));
    }

    /**
     * @param withSeparator true to end the result with a separator
     * @return the path of the folder holding {@code path}, "" for a single relative part, or null for a root
     *         or null
     */
    public static @Nullable String getParent(@Nullable String path, boolean withSeparator) {
        final String normalized = normalizeFullPath(path);
        if (normalized == null) {
            return null;
        }
        final int rootLength = rootLength(normalized);
        // Only a non-empty root has no parent; an empty relative path falls through and gives "".
        if (rootLength == normalized.length() && rootLength > 0) {
            return null;
        }
        // end is the last slash, or at least the root's own slash: for "/a" it is 0, and for "a"
        // with no root it is -1.
        final int end = Math.max(normalized.lastIndexOf('/'), rootLength - 1);
        // Cutting at end drops the leaf but never cuts into the root, so the root keeps its slash:
        // "/a" gives "/", "C:/a" gives "C:/", "C:/a/b" gives "C:/a", and "a" gives "".
        final String parent = end < 0 ? "" : normalized.substring(0, Math.max(end, rootLength));
        // A separator is added only where one is missing, so a root parent such as "/" is not
        // doubled and an empty parent stays "".
        return withSeparator && !parent.isEmpty() && !parent.endsWith(PATH_SEPARATOR) ? parent + PATH_SEPARATOR : parent;
    }

}
