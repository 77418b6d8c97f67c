/*
 * Feeds an InputStream byte by byte into a raw decoder, optionally first chaining raw, packet and
 * record decoders that end at the caller's consumer.
 */
package com.belbelio.streamline.spe.decoders;

import com.belbelio.utils.function.IThrowingConsumer;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jdt.annotation.NonNull;

public class SpeDecoder {
    public static <T extends Throwable> void decode(@NonNull final InputStream data, @NonNull final IThrowingConsumer<@NonNull ISpeRecord, T> consumer) throws SpeDecodeException, T, IOException {
        // Built inside out, so the raw decoder feeds the packet decoder, which feeds the record
        // decoder.
        final SpePacketDecoder<RuntimeException> packetDecoder = new SpePacketDecoder<RuntimeException>(new SpeRecordDecoder<>(consumer));
        SpeDecoder.decode(data, new SpeRawDecoder<>(packetDecoder));
    }

    public static <T extends Throwable> void decode(@NonNull final InputStream data, @NonNull final SpeRawDecoder<T> rawDecoder) throws SpeDecodeException, T, IOException {
        int b;
        // read gives -1 only at end of stream; other values, 0 to 255, are narrowed to a signed
        // byte.
        while ((b = data.read()) != -1) {
            rawDecoder.decode((byte) b);
        }
    }

}
