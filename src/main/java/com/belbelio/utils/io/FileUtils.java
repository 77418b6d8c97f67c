/*
 * File helpers over java.io.File and NIO: copying a stream into a file, canonicalising paths, and
 * opening a file for a wrapper stream without leaking the file handle when the wrapping fails.
 */
package com.belbelio.utils.io;

import com.belbelio.utils.function.IThrowingFunction;
import com.belbelio.utils.function.Throwing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.jdt.annotation.NonNull;

/**
 * File helpers.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** Copies {@code data} into {@code file}, replacing what it held. The stream is not closed. */
    public static void writeStreamToFile(@NonNull InputStream data, @NonNull File file) throws IOException {
        // REPLACE_EXISTING overwrites an existing file instead of failing; the caller still owns
        // data and must close it.
        Files.copy(data, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** @return the canonical form of {@code file} */
    public static @NonNull File canonicalise(@NonNull File file) throws IOException {
        // Canonicalising resolves "." and ".." and symbolic links through the file system, which
        // is why it can throw IOException.
        return file.getCanonicalFile();
    }

    /** @return the canonical path of {@code file} */
    public static @NonNull String canonicalisePath(@NonNull File file) throws IOException {
        return file.getCanonicalPath();
    }

    /**
     * Opens {@code file} and wraps the stream with {@code wrapper}; the stream is closed if that throws.
     *
     * @return the wrapped stream
     */
    public static <R, E extends Throwable> R wrapFileInputStream(@NonNull File file,
            @NonNull IThrowingFunction<? super FileInputStream, R, E> wrapper) throws IOException, E {
        // If the FileInputStream constructor throws there is nothing to close; if wrapper throws,
        // closeIfThrows closes the stream; on success the returned value owns the stream.
        return Throwing.closeIfThrows(wrapper, new FileInputStream(file));
    }
}
