/*
 * Reads and writes a long in signed LEB128 form, seven bits per byte, so a small negative such as
 * -1 is the single byte 7F and larger magnitudes take more bytes.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A packed (signed LEB128) long.
 */
public final class PackedLongProperty implements ILongProperty {
    public PackedLongProperty(@NonNull String name) {
    }

    @Override
    public long read(IAPCByteReader stream) throws IOException {
        return stream.getPackedLong();
    }

    @Override
    public void write(IAPCByteWriter stream, long value) throws IOException {
        stream.writePackedLong(value);
    }
}
