package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A source file as an image's debug information names it: its path, maybe relative.
 */
public final class SourceFile {
    /** The path as recorded */
    public final @NonNull String filePath;

    public SourceFile(@NonNull String filePath) {
        this.filePath = filePath;
    }

    /** @return the path's last part */
    public @NonNull String getFileName() {
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }

    /** @return the path before its last part, empty when there is none */
    public @NonNull String getParentPath() {
        int slash = filePath.lastIndexOf('/');
        return slash > 0 ? filePath.substring(0, slash) : slash == 0 ? "/" : "";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SourceFile && ((SourceFile) obj).filePath.equals(filePath);
    }

    @Override
    public int hashCode() {
        return filePath.hashCode();
    }
}
