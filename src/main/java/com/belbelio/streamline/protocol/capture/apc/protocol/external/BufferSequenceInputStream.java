/*
 * Joins appended byte arrays into one stream and keeps a read position as a buffer index and an
 * offset. remaining counts the bytes still unread, so reads stop at -1 instead of walking past the
 * last buffer. mark drops the buffers before the read position, which keeps the mark in buffer 0,
 * so reset only restores the offset and the count. Appending adds to both counts, so bytes added
 * after a mark can be read again after a reset.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Reads the buffers appended to it as one stream, without copying them. It never blocks: with no
 * buffered byte left, read gives -1 until more is appended. The mark stays valid across buffers
 * until the next mark; buffers wholly before the mark are let go.
 */
public final class BufferSequenceInputStream extends InputStream {
    private final @NonNull List<byte @NonNull []> buffers = new ArrayList<>();
    /** Read position: the buffer and the offset in it */
    private int index;
    private int offset;
    /** Bytes from the read position to the end */
    private long remaining;
    /** The mark is always in the first buffer */
    private int markOffset;
    private long markRemaining;

    public void appendBuffer(byte @NonNull [] buffer) {
        buffers.add(buffer);
        remaining += buffer.length;
        // Keeps the mark's count in step with the data, so a reset also sees buffers appended
        // after the mark.
        markRemaining += buffer.length;
    }

    public void clearBuffers() {
        buffers.clear();
        // Drops the mark too. A reset after this starts at offset 0 of whatever is appended next.
        index = offset = markOffset = 0;
        remaining = markRemaining = 0;
    }

    @Override
    public int available() {
        // Capped because remaining is a long that can exceed what int can hold.
        return (int) Math.min(remaining, Integer.MAX_VALUE);
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * @param readlimit ignored: the mark holds until the next one
     */
    @Override
    public void mark(int readlimit) {
        // With buffers of 3 and 2 bytes, after reading 4 bytes the position is index 1, offset 1,
        // with remaining 1. Here the first buffer is dropped, markOffset becomes 1 and
        // markRemaining becomes 1.
        buffers.subList(0, index).clear();
        index = 0;
        markOffset = offset;
        markRemaining = remaining;
    }

    @Override
    public void reset() {
        // Index 0 is right because the mark's buffer was made the first one when the mark was set.
        index = 0;
        offset = markOffset;
        remaining = markRemaining;
    }

    @Override
    public int read() {
        // Checked first, because skipEmpty relies on some later buffer holding a byte.
        if (remaining == 0) {
            return -1;
        }
        // The offset may sit at the end of a buffer from an earlier read, or on an empty appended
        // buffer.
        skipEmpty();
        remaining--;
        // Masked to give 0 to 255, so a byte of 0xFF is not mistaken for -1.
        return buffers.get(index)[offset++] & 0xFF;
    }

    @Override
    public int read(byte @NonNull [] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (remaining == 0) {
            return -1;
        }
        int done = 0;
        // Copies at most one buffer's rest per pass and stops when len bytes are copied or the
        // data runs out. The result can be less than len, but never 0 unless len is 0.
        while (done < len && remaining > 0) {
            skipEmpty();
            final byte[] buffer = buffers.get(index);
            final int n = Math.min(len - done, buffer.length - offset);
            System.arraycopy(buffer, offset, b, off + done, n);
            offset += n;
            done += n;
            remaining -= n;
        }
        return done;
    }

    /**
     * Moves the read position past the ends of buffers; there is a byte left to read.
     */
    private void skipEmpty() {
        // Skips any number of finished or empty buffers. It ends because remaining is greater than
        // 0, so a later buffer has a byte.
        while (offset == buffers.get(index).length) {
            index++;
            offset = 0;
        }
    }
}
