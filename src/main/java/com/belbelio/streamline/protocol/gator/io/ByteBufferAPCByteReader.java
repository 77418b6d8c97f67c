/*
 * Reads little-endian values from one frame; need checks each read against the bytes that remain.
 */
package com.belbelio.streamline.protocol.gator.io;

import com.belbelio.streamline.protocol.ProtocolException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Reads one frame held in a buffer, from its position to its limit. Reading past the limit is a
 * {@link ProtocolException}.
 */
public final class ByteBufferAPCByteReader implements IAPCByteReader {
    private final @NonNull ByteBuffer buffer;

    public ByteBufferAPCByteReader(@NonNull ByteBuffer buffer) {
        // slice makes the buffer's current position offset 0 and its limit the end of the frame,
        // so position() counts from there; little-endian order is set for getInt and getLong.
        this.buffer = buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    public ByteBufferAPCByteReader(byte @NonNull [] data) {
        this(ByteBuffer.wrap(data));
    }

    /**
     * A negative count is rejected as well, so getBytes never tries to allocate a negative array
     * and skipBytes never moves backwards.
     */
    private void need(int count) throws ProtocolException {
        if (count < 0 || buffer.remaining() < count) {
            throw new ProtocolException(ProtocolException.Reason.FAILED_TO_READ_FRAME_CONTENTS);
        }
    }

    @Override
    public byte get() throws ProtocolException {
        need(1);
        return buffer.get();
    }

    @Override
    public void get(byte[] dst) throws ProtocolException {
        need(dst.length);
        buffer.get(dst);
    }

    @Override
    public byte @NonNull [] getBytes(int count) throws ProtocolException {
        need(count);
        final byte[] data = new byte[count];
        buffer.get(data);
        return data;
    }

    @Override
    public int getLEInt() throws ProtocolException {
        need(4);
        return buffer.getInt();
    }

    @Override
    public long getLELong() throws ProtocolException {
        need(8);
        return buffer.getLong();
    }

    @Override
    public void skipBytes(int count) throws ProtocolException {
        need(count);
        // The position moves without reading; need has already checked that the new position stays
        // within the limit.
        buffer.position(buffer.position() + count);
    }

    @Override
    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }

    @Override
    public int position() {
        // Relative to the start of the slice, not of any wider buffer that was passed in.
        return buffer.position();
    }
}
