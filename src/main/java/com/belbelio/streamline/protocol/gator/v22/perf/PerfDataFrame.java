/*
 * Represents a frame of per-CPU raw data records and converts it to and from the stream. On
 * decode, the Codec asks the IPerfDataFrameConsumer for a per-frame IPerfDataFrameMessageConsumer,
 * streams each record into it through the records list property and then closes it, so no
 * PerfDataFrame object is built. On encode, a PerfDataFrame holding a record list is written
 * through the same property and token 12 is returned. Each record travels as a cpu, a 32-bit
 * length and a run of packed 64-bit words, which decode turns back into little-endian bytes.
 */
package com.belbelio.streamline.protocol.gator.v22.perf;

import com.belbelio.streamline.protocol.gator.io.ByteArrayOutputStreamAPCByteWriter;
import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;
import com.belbelio.streamline.protocol.gator.messages.IIntProperty;
import com.belbelio.streamline.protocol.gator.messages.ILongProperty;
import com.belbelio.streamline.protocol.gator.messages.IMessage;
import com.belbelio.streamline.protocol.gator.messages.IMessageCodec;
import com.belbelio.streamline.protocol.gator.messages.IMessageRecord;
import com.belbelio.streamline.protocol.gator.messages.IMessageRecordCodec;
import com.belbelio.streamline.protocol.gator.messages.IRecordListProperty;
import com.belbelio.streamline.protocol.gator.messages.LE32IntProperty;
import com.belbelio.streamline.protocol.gator.messages.PackedIntProperty;
import com.belbelio.streamline.protocol.gator.messages.PackedLongProperty;
import com.belbelio.streamline.protocol.gator.messages.SingleRecordListProperty;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

public final class PerfDataFrame implements IMessage<PerfDataFrame.Codec> {

    // ----------------------------------------------------------------------
    // instance methods
    // ----------------------------------------------------------------------

    public static interface IPerfDataFrameConsumer {
        /**
         * Called once per decoded frame, before any record is read; the returned consumer receives
         * that frame's records and is closed when the frame ends.
         */
        @NonNull
        IPerfDataFrameMessageConsumer consumePerfDataFrame()
                throws IOException;
    }

    public static interface IPerfDataFrameMessageConsumer
            extends Closeable {
        void consume(final @NonNull PerfDataFrameRecord record) throws IOException;
    }

    public final @NonNull List<PerfDataFrame.@NonNull PerfDataFrameRecord> records;

    public PerfDataFrame(
            final @NonNull List<@NonNull PerfDataFrameRecord> records) {
        // Wraps the caller's list in a read-only view instead of copying it, so later changes to
        // the passed list still show through records.
        this.records = Collections.unmodifiableList(records);
    }

    @Override
    public @NonNull Codec getCodec() {
        return Codec.INSTANCE;
    }

    @Override
    public @NonNull String toString() {
        return String.format("PerfDataFrame(%d)", records.size());
    }

    // ----------------------------------------------------------------------
    // Codec
    // ----------------------------------------------------------------------

    public static enum Codec implements
            IMessageCodec<PerfDataFrame, IPerfDataFrameConsumer, @NonNull IMessageCodecContextPerfV22> {

        INSTANCE;

        public static final @NonNull IRecordListProperty<PerfDataFrame.PerfDataFrameRecord, //
                        @NonNull IMessageCodecContextPerfV22> PROPERTY_RECORDS = //
                                new SingleRecordListProperty<>("records",
                                                PerfDataFrameRecord.Codec.INSTANCE);

        @Override
        public void decode(final int token, final @NonNull IMessageCodecContextPerfV22 context,
                final @NonNull IAPCByteReader stream,
                final @NonNull IPerfDataFrameConsumer consumer) throws IOException {
            assert token == token();
            // try-with-resources closes the records consumer even when reading a record throws, so
            // the consumer is closed in every case once it has been obtained.
            try (IPerfDataFrameMessageConsumer recordsConsumer = consumer.consumePerfDataFrame();) {
                // Records go to the consumer through a method reference; this codec keeps none of
                // them.
                PROPERTY_RECORDS.stream(context, stream, recordsConsumer::consume);
            }
        }

        @Override
        public int encode(final @NonNull PerfDataFrame message,
                final @NonNull IMessageCodecContextPerfV22 context,
                final @NonNull IAPCByteWriter stream) throws IOException {
            PROPERTY_RECORDS.write(context, stream, message.records);
            return token();
        }

        @Override
        public int token() {
            return 12;
        }
    }

    public static final class PerfDataFrameRecord implements
            IMessageRecord<PerfDataFrameRecord, @NonNull IMessageCodecContextPerfV22> {

        public final int cpu;
        public final byte @NonNull [] data;

        public PerfDataFrameRecord(final int cpu, final byte @NonNull [] data) {
            this.cpu = cpu;
            this.data = data;
        }

        @Override
        public @NonNull IMessageRecordCodec<PerfDataFrameRecord, @NonNull IMessageCodecContextPerfV22> getCodec() {
            return Codec.INSTANCE;
        }

        public static enum Codec implements
                IMessageRecordCodec<PerfDataFrameRecord, @NonNull IMessageCodecContextPerfV22> {

            INSTANCE;

            public static final @NonNull IIntProperty PROPERTY_CPU = new PackedIntProperty("cpu");

            public static final @NonNull IIntProperty PROPERTY_LENGTH =
                    new LE32IntProperty("length");

            public static final @NonNull ILongProperty PROPERTY_PACKED_WORD =
                    new PackedLongProperty("packed-word");

            @Override
            public @NonNull PerfDataFrameRecord decode(
                    final @NonNull IMessageCodecContextPerfV22 context,
                    final @NonNull IAPCByteReader stream) throws IOException {

                // Collects the unpacked bytes; every word read adds exactly eight bytes, so the
                // result length is always a multiple of eight.
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final int cpu = PROPERTY_CPU.read(stream);
                final int length = PROPERTY_LENGTH.read(stream);

                // length counts packed bytes on the stream, not unpacked bytes, and end marks
                // where this record's words stop. A negative length puts end before the current
                // position, so the loop is skipped and the check below throws.
                final int end = stream.position() + length;
                while (stream.position() < end) {
                    final long v = PROPERTY_PACKED_WORD.read(stream);
                    // Writes the word least significant byte first; for example, v = 0x0102 yields
                    // 02 01 00 00 00 00 00 00, matching the little-endian reads in encode.
                    baos.write((byte) (v >>> 0 & 0xFF ));
                    baos.write((byte) (v >>> 8 & 0xFF ));
                    baos.write((byte) (v >>> 16 & 0xFF ));
                    baos.write((byte) (v >>> 24 & 0xFF ));
                    baos.write((byte) (v >>> 32 & 0xFF ));
                    baos.write((byte) (v >>> 40 & 0xFF ));
                    baos.write((byte) (v >>> 48 & 0xFF ));
                    baos.write((byte) (v >>> 56 & 0xFF ));
                }

                // Do some sanity check
                if (stream.position() != end) {
                    throw new IOException("Invalid length");
                }
                return new PerfDataFrameRecord(cpu, baos.toByteArray());
            }

            @Override
            public void encode(final @NonNull PerfDataFrameRecord message,
                    final @NonNull IMessageCodecContextPerfV22 context,
                    final @NonNull IAPCByteWriter stream) throws IOException {
                // Packs the words into a separate buffer first, because the length prefix must
                // hold the packed byte count, which is only known after packing.
                final ByteArrayOutputStreamAPCByteWriter dataWriter =
                        new ByteArrayOutputStreamAPCByteWriter();
                // Payload is an array of little-endian uint64_t
                ByteBuffer buffer = ByteBuffer.wrap(message.data).order(ByteOrder.LITTLE_ENDIAN);

                while (buffer.hasRemaining()) {
                    long v = buffer.getLong();
                    PROPERTY_PACKED_WORD.write(dataWriter, v);
                }
                final byte @NonNull [] data = dataWriter.data();

                // Writes cpu, then length, then the packed bytes, the order in which decode reads
                // them back.
                PROPERTY_CPU.write(stream, message.cpu);
                PROPERTY_LENGTH.write(stream, data.length);
                stream.write(data);
            }
        }
    }
}
