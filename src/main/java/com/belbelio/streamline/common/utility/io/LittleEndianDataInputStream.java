/*
 * Decodes little-endian 32- and 64-bit integers from a byte stream, inflating zlib-compressed data
 * first when asked. Each value is first read completely into a shared eight-byte buffer, looping
 * over short reads from the wrapped stream, and then assembled from it.
 */
package com.belbelio.streamline.common.utility.io;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Reads little-endian ints and longs from a stream.
 */
public class LittleEndianDataInputStream extends FilterInputStream {
    /**
     * Shared by every read; a call uses only its first 4 or 8 bytes.
     */
    private final byte @NonNull [] buffer = new byte[Long.BYTES];

    public LittleEndianDataInputStream(@NonNull InputStream in) {
        super(in);
    }

    /**
     * Reads from {@code data}, which is zlib-compressed if {@code compressed}.
     */
    public LittleEndianDataInputStream(byte @NonNull [] data, boolean compressed) throws IOException {
        this(compressed ? new InflaterInputStream(new ByteArrayInputStream(data)) : new ByteArrayInputStream(data));
    }

    /** @throws EOFException at the end of the data */
    public int readLEInt() throws IOException {
        readFully(Integer.BYTES);
        // Masking each byte with 0xff stops sign extension before shifting; bytes 01 00 00 00 give
        // 1, and FF FF FF FF give -1.
        return (buffer[0] & 0xff) | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24;
    }

    /** @throws EOFException at the end of the data */
    public long readLELong() throws IOException {
        readFully(Long.BYTES);
        long result = 0;
        // Walks from the last byte down, so the first byte ends up lowest: bytes 02 01 followed by
        // six zeros give 0x102.
        for (int i = Long.BYTES - 1; i >= 0; i--) {
            result = (result << 8) | (buffer[i] & 0xff);
        }
        return result;
    }

    private void readFully(int length) throws IOException {
        for (int done = 0; done < length;) {
            // A read may return fewer bytes than asked for, so the loop goes on until length bytes
            // are in the buffer.
            final int read = in.read(buffer, done, length - done);
            if (read < 0) {
                // Running out of data partway through a value throws rather than returning a
                // partly filled value.
                throw new EOFException();
            }
            done += read;
        }
    }
}
