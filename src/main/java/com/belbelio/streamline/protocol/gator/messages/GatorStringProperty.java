/*
 * Carries a string through a ByteBlobProperty as UTF-8, so its length prefix counts bytes, not
 * chars: "é" is written as 02 C3 A9.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A string as a byte blob of its UTF-8 bytes.
 */
public final class GatorStringProperty implements IObjectProperty<String> {
    private final @NonNull ByteBlobProperty bytes;

    public GatorStringProperty(@NonNull String name) {
        bytes = new ByteBlobProperty(name);
    }

    @Override
    public @NonNull String read(IAPCByteReader stream) throws IOException {
        // Decodes with UTF-8 to mirror write; the String constructor replaces malformed bytes
        // instead of throwing.
        return new String(bytes.read(stream), StandardCharsets.UTF_8);
    }

    @Override
    public void write(IAPCByteWriter stream, @NonNull String value) throws IOException {
        bytes.write(stream, value.getBytes(StandardCharsets.UTF_8));
    }
}
