/*
 * Reads and writes an int in signed LEB128 form, seven bits per byte with the high bit as a
 * continuation flag, so 0 to 63 take one byte and 64 takes two.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A packed (signed LEB128) int.
 */
public final class PackedIntProperty implements IIntProperty {
    public PackedIntProperty(@NonNull String name) {
    }

    @Override
    public int read(IAPCByteReader stream) throws IOException {
        return stream.getPackedInt();
    }

    @Override
    public void write(IAPCByteWriter stream, int value) throws IOException {
        stream.writePackedInt(value);
    }
}
