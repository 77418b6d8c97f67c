/*
 * Decodes and encodes a list of mixed record kinds: the constructor maps each codec's token to
 * that codec, stream reads a packed tag, looks up its codec and passes the decoded record on, and
 * write asks each record for its codec and writes that codec's token and then the body.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;
import com.belbelio.utils.function.IThrowingConsumer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Each record is its codec's tag as a packed int, then the record body; records run to the end of
 * the frame.
 */
public final class TaggedRecordListProperty<R, X> implements ITaggedRecordListProperty<R, X> {
    private final @NonNull String name;
    /**
     * Keyed by token; if two codecs give the same token, the one later in the constructor
     * arguments wins.
     */
    private final Map<Integer, ITaggedMessageRecordCodec<? extends R, X>> codecs = new HashMap<>();

    @SafeVarargs
    public TaggedRecordListProperty(@NonNull String name, ITaggedMessageRecordCodec<? extends R, X>... codecs) {
        this.name = name;
        for (ITaggedMessageRecordCodec<? extends R, X> codec : codecs) {
            this.codecs.put(Integer.valueOf(codec.token()), codec);
        }
    }

    @Override
    public void stream(X context, IAPCByteReader stream, IThrowingConsumer<? super R, IOException> consumer)
            throws IOException {
        while (stream.hasRemaining()) {
            final int tag = stream.getPackedInt();
            final ITaggedMessageRecordCodec<? extends R, X> codec = codecs.get(Integer.valueOf(tag));
            if (codec == null) {
                // An unregistered tag stops the read, because the body's length can't be known
                // without its codec.
                throw new IOException("Unknown tag " + tag + " in " + name);
            }
            consumer.accept(codec.decode(tag, context, stream));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(X context, IAPCByteWriter stream, List<? extends R> records) throws IOException {
        for (R record : records) {
            // The codec comes from the record rather than from the map, so each record must
            // implement ITaggedMessageRecord<R, X> or the cast throws ClassCastException.
            final ITaggedMessageRecordCodec<R, X> codec = ((ITaggedMessageRecord<R, X>) record).getCodec();
            stream.writePackedInt(codec.token());
            codec.encode(record, context, stream);
        }
    }
}
