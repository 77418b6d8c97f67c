/*
 * Gives the reads that frame codecs need, including the signed LEB128 packed values built on top
 * of get.
 */
package com.belbelio.streamline.protocol.gator.io;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Reads the little-endian and packed values of one frame. {@link #hasRemaining()} is false at the
 * end of the frame, which ends the lists that run to the end of a frame.
 */
public interface IAPCByteReader {
    byte get() throws IOException;

    /**
     * Fills the whole array.
     */
    void get(byte[] dst) throws IOException;

    /**
     * Reads that many bytes; a count that is negative or beyond the frame's end is an IOException.
     */
    byte @NonNull [] getBytes(int count) throws IOException;

    int getLEInt() throws IOException;

    long getLELong() throws IOException;

    void skipBytes(int count) throws IOException;

    boolean hasRemaining();

    int position();

    /**
     * A signed LEB128 value: seven bits a byte, low bits first, 0x80 marks a following byte, and
     * bit 0x40 of the last byte is the sign. {@link IAPCByteWriter#writePackedLong(long)} writes it.
     */
    default long getPackedLong() throws IOException {
        long result = 0;
        int shift = 0;
        byte b;
        do {
            // At most ten bytes are read: the check before the eleventh read finds shift at 70 and
            // stops there.
            if (shift >= 70) {
                throw new IOException("Packed value too long");
            }
            b = get();
            // Each byte adds its low seven bits above the bits already read; for bytes 0xE5 0x8E
            // 0x26 this gives 0x65 + (0x0E << 7) + (0x26 << 14) = 624485.
            result |= (long) (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        // Sign extension fills the bits above the last group; a single byte 0x7F gives 0x7F, then
        // bit 0x40 sets every bit from bit 7 up, giving -1. Once 64 or more bits have been read
        // there is nothing left to fill.
        if (shift < 64 && (b & 0x40) != 0) {
            result |= -1L << shift;
        }
        return result;
    }

    default int getPackedInt() throws IOException {
        final long value = getPackedLong();
        // A value that does not survive a cast to int is rejected: 2147483648 casts to -2147483648
        // and so fails.
        if (value != (int) value) {
            throw new IOException("Packed value out of int range: " + value);
        }
        return (int) value;
    }
}
