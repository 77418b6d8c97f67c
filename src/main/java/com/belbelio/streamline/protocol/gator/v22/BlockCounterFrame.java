/*
 * Holds one block counter frame and its codec. Decoding reads the cpu, asks the frame consumer for
 * a record consumer for that cpu, then streams every key and value record into it until the frame
 * runs out; the record consumer is closed afterwards even if a record fails. Encoding writes the
 * cpu and then each record with no count, and reports tag 2.
 */
package com.belbelio.streamline.protocol.gator.v22;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;
import com.belbelio.streamline.protocol.gator.messages.IIntProperty;
import com.belbelio.streamline.protocol.gator.messages.ILongProperty;
import com.belbelio.streamline.protocol.gator.messages.IMessage;
import com.belbelio.streamline.protocol.gator.messages.IMessageCodec;
import com.belbelio.streamline.protocol.gator.messages.IMessageRecord;
import com.belbelio.streamline.protocol.gator.messages.IMessageRecordCodec;
import com.belbelio.streamline.protocol.gator.messages.IRecordListProperty;
import com.belbelio.streamline.protocol.gator.messages.PackedIntProperty;
import com.belbelio.streamline.protocol.gator.messages.PackedLongProperty;
import com.belbelio.streamline.protocol.gator.messages.SingleRecordListProperty;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Block counter frame: the cpu, then (key, value) records to the end of the frame. Keys 0 and -1
 * carry a timestamp, 1 a tid and 2 a device number; the other keys are counter values.
 */
public final class BlockCounterFrame extends AbstractFrameWithCore implements IMessage<BlockCounterFrame.Codec> {

    /**
     * Called once per frame with its cpu, before any record is read; returns where that frame's
     * records go.
     */
    public interface IBlockCounterFrameConsumer {
        @NonNull
        IBlockCounterFrameMessageConsumer consume(int cpu) throws IOException;
    }

    /**
     * Gets the frame's records in stream order and is closed when the frame ends.
     */
    public interface IBlockCounterFrameMessageConsumer extends Closeable {
        void consume(@NonNull BlockCounterRecord record) throws IOException;
    }

    public enum Codec implements IMessageCodec<BlockCounterFrame, IBlockCounterFrameConsumer, @NonNull IMessageCodecContextV22> {
        INSTANCE;

        public static final @NonNull IRecordListProperty<BlockCounterRecord, @NonNull IMessageCodecContextV22> PROPERTY_RECORDS = new SingleRecordListProperty<>(
                "records", BlockCounterRecord.Codec.INSTANCE);

        @Override
        public void decode(int token, @NonNull IMessageCodecContextV22 context, @NonNull IAPCByteReader stream,
                @NonNull IBlockCounterFrameConsumer consumer) throws IOException {
            final int cpu = PROPERTY_CPU.read(stream);
            // try-with-resources closes the record consumer whether the records end normally or a
            // decode throws.
            try (IBlockCounterFrameMessageConsumer recordConsumer = consumer.consume(cpu)) {
                // Records run until the reader has nothing left, so the reader must end where this
                // frame's body ends.
                PROPERTY_RECORDS.stream(context, stream, recordConsumer::consume);
            }
        }

        @Override
        public int encode(@NonNull BlockCounterFrame message, @NonNull IMessageCodecContextV22 context,
                @NonNull IAPCByteWriter stream) throws IOException {
            PROPERTY_CPU.write(stream, message.cpu);
            PROPERTY_RECORDS.write(context, stream, message.records);
            return token();
        }

        @Override
        public int token() {
            return 2;
        }
    }

    /**
     * One key and value pair of the frame, read and written by its nested codec.
     */
    public static final class BlockCounterRecord implements IMessageRecord<BlockCounterRecord, @NonNull IMessageCodecContextV22> {
        public enum Codec implements IMessageRecordCodec<BlockCounterRecord, @NonNull IMessageCodecContextV22> {
            INSTANCE;

            public static final @NonNull IIntProperty PROPERTY_KEY = new PackedIntProperty("key");
            /**
             * Values are packed longs, so each one takes from one to ten bytes depending on its
             * magnitude.
             */
            public static final @NonNull ILongProperty PROPERTY_VALUE = new PackedLongProperty("value");

            @Override
            public @NonNull BlockCounterRecord decode(@NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteReader stream) throws IOException {
                // The key must be read before the value, as that is their order on the wire; key 3
                // with value 100 is the bytes 03 E4 00.
                final int key = PROPERTY_KEY.read(stream);
                return new BlockCounterRecord(key, PROPERTY_VALUE.read(stream));
            }

            @Override
            public void encode(@NonNull BlockCounterRecord message, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteWriter stream) throws IOException {
                PROPERTY_KEY.write(stream, message.key);
                PROPERTY_VALUE.write(stream, message.value);
            }
        }

        public final int key;
        public final long value;

        public BlockCounterRecord(int key, long value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public @NonNull IMessageRecordCodec<BlockCounterRecord, @NonNull IMessageCodecContextV22> getCodec() {
            return Codec.INSTANCE;
        }
    }

    public final @NonNull List<@NonNull BlockCounterRecord> records;

    public BlockCounterFrame(int cpu, @NonNull List<@NonNull BlockCounterRecord> records) {
        super(cpu);
        // Wraps the caller's list without copying, so later changes to that list show through, but
        // none can be made through records.
        this.records = Collections.unmodifiableList(records);
    }

    @Override
    public @NonNull Codec getCodec() {
        return Codec.INSTANCE;
    }
}
