/*
 * Holds one metadata frame and its codec. Decoding asks the frame consumer for a record consumer,
 * streams each key and value string pair into it until the frame runs out, and closes it
 * afterwards even when a record fails. Encoding writes the records back to back with no count and
 * reports tag 4. Each string is a packed byte length followed by UTF-8 bytes.
 */
package com.belbelio.streamline.protocol.gator.v22;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;
import com.belbelio.streamline.protocol.gator.messages.GatorStringProperty;
import com.belbelio.streamline.protocol.gator.messages.IMessage;
import com.belbelio.streamline.protocol.gator.messages.IMessageCodec;
import com.belbelio.streamline.protocol.gator.messages.IMessageRecord;
import com.belbelio.streamline.protocol.gator.messages.IMessageRecordCodec;
import com.belbelio.streamline.protocol.gator.messages.IObjectProperty;
import com.belbelio.streamline.protocol.gator.messages.IRecordListProperty;
import com.belbelio.streamline.protocol.gator.messages.SingleRecordListProperty;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Metadata frame: (key, value) string records to the end of the frame.
 */
public final class MetadataFrame implements IMessage<MetadataFrame.Codec> {

    /**
     * Called once per frame, before any record is read; returns where that frame's records go.
     */
    public interface IMetadataFrameConsumer {
        @NonNull
        IRecordConsumer consumeMetadataFrame() throws IOException;
    }

    /**
     * Gets the frame's records in stream order and is closed when the frame ends.
     */
    public interface IRecordConsumer extends Closeable {
        void consume(@NonNull Record record) throws IOException;
    }

    public enum Codec implements IMessageCodec<MetadataFrame, IMetadataFrameConsumer, @NonNull IMessageCodecContextV22> {
        INSTANCE;

        public static final @NonNull IRecordListProperty<Record, @NonNull IMessageCodecContextV22> PROPERTY_RECORDS = new SingleRecordListProperty<>(
                "records", Record.Codec.INSTANCE);

        @Override
        public void decode(int token, @NonNull IMessageCodecContextV22 context, @NonNull IAPCByteReader stream,
                @NonNull IMetadataFrameConsumer consumer) throws IOException {
            // try-with-resources closes the record consumer whether the list ends or a decode
            // throws.
            try (IRecordConsumer recordConsumer = consumer.consumeMetadataFrame()) {
                // The list runs until the reader has nothing left, so the reader must end where
                // this frame's body ends.
                PROPERTY_RECORDS.stream(context, stream, recordConsumer::consume);
            }
        }

        @Override
        public int encode(@NonNull MetadataFrame message, @NonNull IMessageCodecContextV22 context,
                @NonNull IAPCByteWriter stream) throws IOException {
            PROPERTY_RECORDS.write(context, stream, message.records);
            return token();
        }

        @Override
        public int token() {
            return 4;
        }
    }

    /**
     * One key and value string pair; an empty string is written as the single byte 00.
     */
    public static final class Record implements IMessageRecord<Record, @NonNull IMessageCodecContextV22> {
        public enum Codec implements IMessageRecordCodec<Record, @NonNull IMessageCodecContextV22> {
            INSTANCE;

            public static final @NonNull IObjectProperty<String> PROPERTY_KEY = new GatorStringProperty("key");
            public static final @NonNull IObjectProperty<String> PROPERTY_VALUE = new GatorStringProperty("value");

            @Override
            public @NonNull Record decode(@NonNull IMessageCodecContextV22 context, @NonNull IAPCByteReader stream)
                    throws IOException {
                // Key then value, in that order; key "os" with value "linux" is 02 6F 73 05 6C 69
                // 6E 75 78.
                final @NonNull String key = PROPERTY_KEY.read(stream);
                return new Record(key, PROPERTY_VALUE.read(stream));
            }

            @Override
            public void encode(@NonNull Record message, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteWriter stream) throws IOException {
                // Same order as decode, so decode reads each field back from its own place.
                PROPERTY_KEY.write(stream, message.key);
                PROPERTY_VALUE.write(stream, message.value);
            }
        }

        public final @NonNull String key;
        public final @NonNull String value;

        public Record(@NonNull String key, @NonNull String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public @NonNull IMessageRecordCodec<Record, @NonNull IMessageCodecContextV22> getCodec() {
            return Codec.INSTANCE;
        }
    }

    public final @NonNull List<@NonNull Record> records;

    public MetadataFrame(@NonNull List<@NonNull Record> records) {
        // Wraps the caller's list without copying; changes to that list show through, while
        // records itself can't be changed.
        this.records = Collections.unmodifiableList(records);
    }

    @Override
    public @NonNull Codec getCodec() {
        return Codec.INSTANCE;
    }
}
