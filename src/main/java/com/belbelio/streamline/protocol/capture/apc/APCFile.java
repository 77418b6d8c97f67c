/*
 * Identifies a capture data file by its place in wire order and its path, with value equality so
 * it can key maps of open files.
 */
package com.belbelio.streamline.protocol.capture.apc;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One data file of a capture; its index gives the wire order of the files.
 */
public final class APCFile {
    public final int index;
    public final @NonNull File file;

    public APCFile(int index, @NonNull File file) {
        this.index = index;
        this.file = file;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when both index and path match; hashCode mixes the same two fields, so the
        // two stay consistent.
        return (obj instanceof APCFile) && ((APCFile) obj).index == index && ((APCFile) obj).file.equals(file);
    }

    @Override
    public int hashCode() {
        return index * 31 + file.hashCode();
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
