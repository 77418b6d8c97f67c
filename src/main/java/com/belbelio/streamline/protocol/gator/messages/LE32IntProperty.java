/*
 * Reads and writes an int as exactly four little-endian bytes whatever its value, so -1 is FF FF
 * FF FF and 1 is 01 00 00 00.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A four-byte little-endian int.
 */
public final class LE32IntProperty implements IIntProperty {
    public LE32IntProperty(@NonNull String name) {
    }

    @Override
    public int read(IAPCByteReader stream) throws IOException {
        return stream.getLEInt();
    }

    @Override
    public void write(IAPCByteWriter stream, int value) throws IOException {
        stream.writeLEInt(value);
    }
}
