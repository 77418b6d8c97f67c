/*
 * Carries one block of aux data for a CPU as an immutable message. The nested Codec singleton
 * decodes the cpu, a long offset and a byte blob from the stream in that order, builds a
 * PerfAuxFrame and hands it to an IPerfAuxFrameConsumer. Encode writes the same three properties
 * in the same order and returns token 14. Encode and decode must keep that field order in step,
 * since decode reads back what encode writes, one property after another.
 */
package com.belbelio.streamline.protocol.gator.v22.perf;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;
import com.belbelio.streamline.protocol.gator.messages.ByteBlobProperty;
import com.belbelio.streamline.protocol.gator.messages.IIntProperty;
import com.belbelio.streamline.protocol.gator.messages.ILongProperty;
import com.belbelio.streamline.protocol.gator.messages.IMessage;
import com.belbelio.streamline.protocol.gator.messages.IMessageCodec;
import com.belbelio.streamline.protocol.gator.messages.PackedIntProperty;
import com.belbelio.streamline.protocol.gator.messages.PackedLongProperty;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

public final class PerfAuxFrame implements IMessage<PerfAuxFrame.Codec> {
    public static final @NonNull IIntProperty PROPERTY_CPU = new PackedIntProperty("cpu");
    public static final @NonNull ILongProperty PROPERTY_OFFSET =
            new PackedLongProperty("offset");
    public static final @NonNull ByteBlobProperty PROPERTY_DATA =
            new ByteBlobProperty("data");

    // ----------------------------------------------------------------------
    // instance methods
    // ----------------------------------------------------------------------

    public static interface IPerfAuxFrameConsumer {
        void consumePerfAuxFrame(final @NonNull PerfAuxFrame auxFrame) throws IOException ;
    }

    public final int cpu;
    public final long offset;
    public final byte @NonNull [] data;

    /**
     * Stores the given array reference as is, so a caller that changes the array afterwards also
     * changes this frame's data.
     */
    public PerfAuxFrame(final int cpu, long offset, final byte @NonNull [] data) {
        this.cpu = cpu;
        this.offset = offset;
        this.data = data;
    }

    @Override
    public @NonNull Codec getCodec() {
        return Codec.INSTANCE;
    }

    @Override
    public @NonNull String toString() {
        // Only the cpu is shown; offset and data are left out of the text.
        return String.format("PerfAuxFrame(%d)", cpu);
    }

    // ----------------------------------------------------------------------
    // Codec
    // ----------------------------------------------------------------------

    public static enum Codec implements
            IMessageCodec<PerfAuxFrame, IPerfAuxFrameConsumer, @NonNull IMessageCodecContextPerfV22> {

        INSTANCE;

        @Override
        public void decode(final int token, final @NonNull IMessageCodecContextPerfV22 context,
                final @NonNull IAPCByteReader stream, final @NonNull IPerfAuxFrameConsumer consumer)
                        throws IOException {
            // Only token 14 belongs here, and this check runs only when assertions are enabled.
            assert token == token();
            final int cpu = PROPERTY_CPU.read(stream);

            final long offset = PROPERTY_OFFSET.read(stream);

            final byte @NonNull [] data = PROPERTY_DATA.read(stream);

            // A new frame is built for each decoded message and passed straight to the consumer;
            // the codec keeps no reference to it.
            final PerfAuxFrame message = new PerfAuxFrame(cpu, offset, data);
            consumer.consumePerfAuxFrame(message);
        }

        @Override
        public int encode(final @NonNull PerfAuxFrame message,
                final @NonNull IMessageCodecContextPerfV22 context,
                final @NonNull IAPCByteWriter stream) throws IOException {
            PROPERTY_CPU.write(stream, message.cpu);
            PROPERTY_OFFSET.write(stream, message.offset);
            PROPERTY_DATA.write(stream, message.data);
            // The returned token names the message type of the bytes just written and always
            // equals token().
            return token();
        }

        @Override
        public int token() {
            return 14;
        }
    }
}
