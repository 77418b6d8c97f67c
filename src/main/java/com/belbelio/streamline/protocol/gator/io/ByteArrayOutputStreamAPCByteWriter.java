/*
 * Buffers every written byte in memory, in order, until data() copies them out.
 */
package com.belbelio.streamline.protocol.gator.io;

import java.io.ByteArrayOutputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Collects the written bytes in memory.
 */
public final class ByteArrayOutputStreamAPCByteWriter implements IAPCByteWriter {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @Override
    public void write(int b) {
        output.write(b);
    }

    @Override
    public void write(byte[] data) {
        output.write(data, 0, data.length);
    }

    public byte @NonNull [] data() {
        // Each call returns a new copy of everything written so far.
        return output.toByteArray();
    }
}
