/*
 * Encodes a byte array as a packed length followed by the bytes, and reads it back the same way;
 * an empty array is just the length 0.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A packed length, then that many bytes.
 */
public final class ByteBlobProperty implements IObjectProperty<byte[]> {
    private final @NonNull String name;

    public ByteBlobProperty(@NonNull String name) {
        this.name = name;
    }

    @Override
    public byte @NonNull [] read(IAPCByteReader stream) throws IOException {
        // The length must be read before the bytes, as it tells getBytes how many to take.
        return stream.getBytes(stream.getPackedInt());
    }

    @Override
    public void write(IAPCByteWriter stream, byte @NonNull [] value) throws IOException {
        stream.writePackedInt(value.length);
        stream.write(value);
    }
}
