/*
 * Reads a string by collecting bytes up to a zero byte and decoding them in the charset, and
 * writes the encoded bytes followed by one zero byte.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A string's bytes in the given charset, then a zero byte.
 */
public final class NullTerminatedStringProperty implements IObjectProperty<String> {
    private final @NonNull Charset charset;

    public NullTerminatedStringProperty(@NonNull String name, @NonNull Charset charset) {
        this.charset = charset;
    }

    @Override
    public @NonNull String read(IAPCByteReader stream) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The terminating zero is consumed but not kept; a value whose encoded bytes contain a
        // zero reads back cut off at that point.
        for (byte b = stream.get(); b != 0; b = stream.get()) {
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), charset);
    }

    @Override
    public void write(IAPCByteWriter stream, @NonNull String value) throws IOException {
        stream.write(value.getBytes(charset));
        // This single zero byte is what read stops at.
        stream.write(0);
    }
}
