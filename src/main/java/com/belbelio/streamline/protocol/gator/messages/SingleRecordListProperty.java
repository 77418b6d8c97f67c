/*
 * Reads and writes a run of untagged records with one codec and no count or end marker, so the
 * list has to be the last field of its frame.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;
import com.belbelio.utils.function.IThrowingConsumer;

import java.io.IOException;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Records of one kind, untagged, running to the end of the frame.
 */
public final class SingleRecordListProperty<R, X> implements IRecordListProperty<R, X> {
    private final @NonNull IMessageRecordCodec<R, X> codec;

    public SingleRecordListProperty(@NonNull String name, @NonNull IMessageRecordCodec<R, X> codec) {
        this.codec = codec;
    }

    @Override
    public void stream(X context, IAPCByteReader stream, IThrowingConsumer<? super R, IOException> consumer)
            throws IOException {
        // The loop ends only when the reader runs out, so each decode must take at least one byte.
        while (stream.hasRemaining()) {
            consumer.accept(codec.decode(context, stream));
        }
    }

    @Override
    public void write(X context, IAPCByteWriter stream, List<? extends R> records) throws IOException {
        // An empty list writes nothing, and reading nothing back yields no records.
        for (R record : records) {
            codec.encode(record, context, stream);
        }
    }
}
