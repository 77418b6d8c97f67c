/*
 * Fills a buffer from a channel with repeated reads, because a single read may return fewer bytes
 * than the space left.
 */
package com.belbelio.utils.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Byte channel helpers.
 */
public final class ByteChannelUtils {
    private ByteChannelUtils() {
    }

    /**
     * Reads from {@code channel} until {@code buffer} is full or the channel ends.
     *
     * @return the number of bytes read
     */
    public static int readBytes(@NonNull ReadableByteChannel channel, @NonNull ByteBuffer buffer) throws IOException {
        int total = 0;
        while (buffer.hasRemaining()) {
            final int read = channel.read(buffer);
            // At end of stream the bytes read so far are returned; for example, with 10 bytes
            // wanted and 4 available before the end, the result is 4.
            if (read < 0) {
                break;
            }
            total += read;
        }
        return total;
    }
}
