/*
 * Supplies the byte sink that properties write through: implementers give the two raw writes, and
 * the default methods build little-endian and signed LEB128 values from them one byte at a time.
 */
package com.belbelio.streamline.protocol.gator.io;

import java.io.IOException;

/**
 * Writes the little-endian and packed values that {@link IAPCByteReader} reads.
 */
public interface IAPCByteWriter {
    void write(int b) throws IOException;

    void write(byte[] data) throws IOException;

    default void writeLEInt(int value) throws IOException {
        // write(int) gets the whole shifted int and must keep only its low byte, so 0x12345678
        // goes out as 78 56 34 12.
        for (int i = 0; i < 32; i += 8) {
            write(value >>> i);
        }
    }

    default void writeLELong(long value) throws IOException {
        for (int i = 0; i < 64; i += 8) {
            write((int) (value >>> i));
        }
    }

    /**
     * Signed LEB128, as {@link IAPCByteReader#getPackedLong()} reads it.
     */
    default void writePackedLong(long value) throws IOException {
        while (true) {
            final int b = (int) (value & 0x7f);
            value >>= 7;
            // Stop once what is left is pure sign and bit 6 of this byte matches that sign; 64
            // gives C0 00, since 0x40 alone would read back as negative.
            if ((value == 0 && (b & 0x40) == 0) || (value == -1 && (b & 0x40) != 0)) {
                write(b);
                return;
            }
            write(b | 0x80);
        }
    }

    default void writePackedInt(int value) throws IOException {
        writePackedLong(value);
    }
}
