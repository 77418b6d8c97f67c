/*
 * Holds one external frame and its codecs. Decoding gets a single record consumer for the frame,
 * then reads tag-prefixed records through a TaggedRecordListProperty that maps tag 1 to
 * RecordCodec.DATA and tag 2 to RecordCodec.CLOSE; each decoded record calls the consume overload
 * for its own type. Encoding writes each record's tag and body and reports frame tag 3.
 */
package com.belbelio.streamline.protocol.gator.v22;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;
import com.belbelio.streamline.protocol.gator.messages.ByteBlobProperty;
import com.belbelio.streamline.protocol.gator.messages.IIntProperty;
import com.belbelio.streamline.protocol.gator.messages.IMessage;
import com.belbelio.streamline.protocol.gator.messages.IMessageCodec;
import com.belbelio.streamline.protocol.gator.messages.ITaggedMessageRecord;
import com.belbelio.streamline.protocol.gator.messages.ITaggedMessageRecordCodec;
import com.belbelio.streamline.protocol.gator.messages.ITaggedRecordListProperty;
import com.belbelio.streamline.protocol.gator.messages.PackedIntProperty;
import com.belbelio.streamline.protocol.gator.messages.TaggedRecordListProperty;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * External frame: a tagged list of data records (the channel's fd and a byte blob) and channel
 * close records (the fd). A data record's offset is where its bytes start in the frame, so the
 * bytes can be addressed as a sub-message of the frame.
 */
public final class ExternalFrame implements IMessage<ExternalFrame.Codec> {
    /**
     * The tags written before each record in the list; the RecordCodec constants take their tokens
     * from these.
     */
    public static final int TOKEN_DATA = 1;
    public static final int TOKEN_CLOSE = 2;

    public static final @NonNull IIntProperty PROPERTY_FD = new PackedIntProperty("fd");

    /**
     * Called once per frame, before any record is read.
     */
    public interface IExternalFrameConsumer {
        @NonNull
        IExternalFrameMessageConsumer consumeExternalFrame() throws IOException;
    }

    /**
     * Gets each record of the frame in stream order through the overload for its type, and is
     * closed when the frame ends.
     */
    public interface IExternalFrameMessageConsumer extends Closeable {
        void consume(@NonNull ExternalDataChannelCloseRecord record) throws IOException;

        void consume(@NonNull ExternalDataRecord record) throws IOException;
    }

    public interface IExternalFrameRecord extends ITaggedMessageRecord<IExternalFrameRecord, @NonNull IMessageCodecContextV22> {
        /**
         * Each record calls the consume overload that matches its own class, so the decoder needs
         * no instanceof.
         */
        void consume(@NonNull IExternalFrameMessageConsumer consumer) throws IOException;
    }

    public enum Codec implements IMessageCodec<ExternalFrame, IExternalFrameConsumer, @NonNull IMessageCodecContextV22> {
        INSTANCE;

        public static final @NonNull ITaggedRecordListProperty<IExternalFrameRecord, @NonNull IMessageCodecContextV22> PROPERTY_RECORDS = new TaggedRecordListProperty<>(
                "records", RecordCodec.DATA, RecordCodec.CLOSE);

        @Override
        public void decode(int token, @NonNull IMessageCodecContextV22 context, @NonNull IAPCByteReader stream,
                @NonNull IExternalFrameConsumer consumer) throws IOException {
            try (IExternalFrameMessageConsumer recordConsumer = consumer.consumeExternalFrame()) {
                // The record consumer is closed after the last record or when a decode throws; an
                // unknown tag throws IOException from the list.
                PROPERTY_RECORDS.stream(context, stream, record -> record.consume(recordConsumer));
            }
        }

        @Override
        public int encode(@NonNull ExternalFrame message, @NonNull IMessageCodecContextV22 context,
                @NonNull IAPCByteWriter stream) throws IOException {
            PROPERTY_RECORDS.write(context, stream, message.records);
            return token();
        }

        @Override
        public int token() {
            return 3;
        }
    }

    public enum RecordCodec implements ITaggedMessageRecordCodec<IExternalFrameRecord, @NonNull IMessageCodecContextV22> {
        DATA(TOKEN_DATA), CLOSE(TOKEN_CLOSE);

        public static final @NonNull ByteBlobProperty PROPERTY_DATA = new ByteBlobProperty("data");

        private final int token;

        RecordCodec(int token) {
            this.token = token;
        }

        @Override
        public @NonNull IExternalFrameRecord decode(int token, @NonNull IMessageCodecContextV22 context,
                @NonNull IAPCByteReader stream) throws IOException {
            // Both kinds begin with the fd; the kind comes from this constant, not from the token
            // argument.
            final int fd = PROPERTY_FD.read(stream);
            if (this == CLOSE) {
                return new ExternalDataChannelCloseRecord(fd);
            }
            // PROPERTY_DATA isn't used for reading because the position between the length and the
            // bytes is needed: with the tag at position 10 and a one-byte fd and length, offset is
            // 13.
            final int length = stream.getPackedInt();
            final int offset = stream.position();
            return new ExternalDataRecord(fd, offset, stream.getBytes(length));
        }

        @Override
        public int encode(@NonNull IExternalFrameRecord message, @NonNull IMessageCodecContextV22 context,
                @NonNull IAPCByteWriter stream) throws IOException {
            // The layout is the fd, then a packed length, then the bytes, as decode reads it; a
            // DATA record with fd 5 and bytes AA BB is 05 02 AA BB after its tag 01.
            if (message instanceof ExternalDataRecord) {
                final ExternalDataRecord record = (ExternalDataRecord) message;
                PROPERTY_FD.write(stream, record.fd);
                PROPERTY_DATA.write(stream, record.data);
            }
            else {
                // Any message that isn't an ExternalDataRecord must be an
                // ExternalDataChannelCloseRecord, or the cast throws ClassCastException.
                PROPERTY_FD.write(stream, ((ExternalDataChannelCloseRecord) message).fd);
            }
            // Returns this constant's token; TaggedRecordListProperty writes the tag from the
            // record's own codec, which for each record class is the matching constant.
            return token();
        }

        @Override
        public int token() {
            return token;
        }
    }

    /**
     * One chunk of bytes for the channel fd, kept with the position where it was decoded.
     */
    public static final class ExternalDataRecord implements IExternalFrameRecord {
        public final int fd;
        /**
         * Offset of the data in the frame body; encoding ignores it.
         */
        public final int offset;
        /**
         * The record bytes without their length prefix; encoding writes the length from
         * data.length.
         */
        public final byte @NonNull [] data;

        public ExternalDataRecord(int fd, int offset, byte @NonNull [] data) {
            this.fd = fd;
            this.offset = offset;
            this.data = data;
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<IExternalFrameRecord, @NonNull IMessageCodecContextV22> getCodec() {
            return RecordCodec.DATA;
        }

        @Override
        public void consume(@NonNull IExternalFrameMessageConsumer consumer) throws IOException {
            consumer.consume(this);
        }
    }

    /**
     * A channel close record; its body is the fd alone.
     */
    public static final class ExternalDataChannelCloseRecord implements IExternalFrameRecord {
        public final int fd;

        public ExternalDataChannelCloseRecord(int fd) {
            this.fd = fd;
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<IExternalFrameRecord, @NonNull IMessageCodecContextV22> getCodec() {
            return RecordCodec.CLOSE;
        }

        @Override
        public void consume(@NonNull IExternalFrameMessageConsumer consumer) throws IOException {
            consumer.consume(this);
        }
    }

    /**
     * An unmodifiable view of the caller's list, not a copy, in the order the records are written.
     */
    public final @NonNull List<@NonNull IExternalFrameRecord> records;

    public ExternalFrame(@NonNull List<@NonNull IExternalFrameRecord> records) {
        this.records = Collections.unmodifiableList(records);
    }

    @Override
    public @NonNull Codec getCodec() {
        return Codec.INSTANCE;
    }
}
