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
        final int length = stream.getPackedInt();
        if (length < 0) {
            throw new IOException("Invalid length of " + name); //$NON-NLS-1$
        }
        final byte[] data = new byte[length];
        stream.get(data);
        return data;
    }

    @Override
    public void write(IAPCByteWriter stream, byte @NonNull [] value) throws IOException {
        stream.writePackedInt(value.length);
        stream.write(value);
    }
}
