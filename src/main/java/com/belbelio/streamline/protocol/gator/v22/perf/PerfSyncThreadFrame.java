/*
 * Describes the sync thread for one CPU: its pid and tid, a frequency, and a list of paired
 * clock_monotonic_raw and vcount samples kept in two parallel arrays. The Codec decodes the cpu
 * and, if more bytes follow, the pid, tid and freq. It then reads sample pairs until the stream is
 * exhausted and passes the frame to an IPerfSyncThreadFrameConsumer. Encode writes the same fields
 * and pairs in that order and returns token 15. The frame's end is the stream's end rather than a
 * count, so the stream given to decode must hold exactly one frame.
 */
package com.belbelio.streamline.protocol.gator.v22.perf;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;
import com.belbelio.streamline.protocol.gator.messages.IIntProperty;
import com.belbelio.streamline.protocol.gator.messages.ILongProperty;
import com.belbelio.streamline.protocol.gator.messages.IMessage;
import com.belbelio.streamline.protocol.gator.messages.IMessageCodec;
import com.belbelio.streamline.protocol.gator.messages.PackedIntProperty;
import com.belbelio.streamline.protocol.gator.messages.PackedLongProperty;
import com.belbelio.streamline.protocol.gator.v22.AbstractFrameWithCore;
import com.belbelio.streamline.protocol.gator.v22.IMessageCodecContextV22;

import gnu.trove.list.array.TLongArrayList;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;

public final class PerfSyncThreadFrame extends AbstractFrameWithCore
        implements IMessage<PerfSyncThreadFrame.Codec> {

    /**
     * Invalid or disabled {@link #freq} value.
     */
    public static final long INVALID_OR_DISABLED_FREQ_VALUE = 0;

    // ----------------------------------------------------------------------
    // instance methods
    // ----------------------------------------------------------------------

    public static interface IPerfSyncThreadFrameConsumer {
        void consumePerfSyncThreadFrame(final @NonNull PerfSyncThreadFrame perfSyncThreadFrame) throws IOException ;
    }

    public final int syncThreadPid;
    public final int syncThreadTid;
    public final long freq;
    public final long @NonNull [] monotonicRaws;
    public final long @NonNull [] vcounts;

    public PerfSyncThreadFrame(final int cpu, final int syncThreadPid,
            final int syncThreadTid, final long freq, final long @NonNull [] monotonicRaws,
            final long @NonNull [] vcounts) {
        super(cpu);
        // monotonicRaws[i] and vcounts[i] form one sample; equal lengths are required because
        // encode indexes both arrays with the same index.
        if (monotonicRaws.length != vcounts.length) {
            throw new IllegalArgumentException("ids and keys must be same length");
        }
        this.syncThreadPid = syncThreadPid;
        this.syncThreadTid = syncThreadTid;
        this.freq = freq;
        // Both arrays are kept by reference, not copied.
        this.monotonicRaws = monotonicRaws;
        this.vcounts = vcounts;
    }

    @Override
    public @NonNull Codec getCodec() {
        return Codec.INSTANCE;
    }

    @Override
    public @NonNull String toString() {
        return String.format("PerfSyncThreadFrame(%s, %s, %s, %s, %s, %s)", cpu, syncThreadPid, syncThreadTid,
                freq, Arrays.toString(monotonicRaws), Arrays.toString(vcounts));
    }

    // ----------------------------------------------------------------------
    // Codec
    // ----------------------------------------------------------------------

    public static enum Codec implements
            IMessageCodec<PerfSyncThreadFrame, IPerfSyncThreadFrameConsumer, @NonNull IMessageCodecContextV22> {

        INSTANCE;

        public static final @NonNull IIntProperty PROPERTY_PID = new PackedIntProperty("syncThreadPid");
        public static final @NonNull IIntProperty PROPERTY_TID = new PackedIntProperty("syncThreadTid");
        public static final @NonNull ILongProperty PROPERTY_FREQ = new PackedLongProperty("freq");
        public static final @NonNull ILongProperty PROPERTY_CLOCK_MONOTONIC_RAW = new PackedLongProperty("clock_monotonic_raw");
        public static final @NonNull ILongProperty PROPERTY_VCOUNT = new PackedLongProperty("vcount");

        @Override
        public void decode(final int token, final @NonNull IMessageCodecContextV22 context,
                final @NonNull IAPCByteReader stream, final @NonNull IPerfSyncThreadFrameConsumer consumer)
                        throws IOException {
            assert token == token();

            if (!stream.hasRemaining()) {
                // Empty frame, nothing to report
                return;
            }

            // PROPERTY_CPU is not declared in this class or its Codec, so it is the one
            // PerfSyncThreadFrame inherits; encode writes through the same field.
            final int cpu = PerfSyncThreadFrame.PROPERTY_CPU.read(stream);

            if (!stream.hasRemaining()) {
                // Frame carries only the cpu, nothing to report
                return;
            }

            // Once anything follows the cpu, pid, tid and freq are read unconditionally. The
            // consumer is never called for the two short forms above, and encode always writes all
            // four leading fields.
            final int syncThreadPid = PROPERTY_PID.read(stream);
            final int syncThreadTid = PROPERTY_TID.read(stream);
            final long freq = PROPERTY_FREQ.read(stream);

            final TLongArrayList monotonicRawList = new TLongArrayList();
            final TLongArrayList vcountList = new TLongArrayList();
            // Samples have no count prefix: pairs are read, raw first and then vcount, until the
            // stream runs out, so a frame with no pairs yields empty arrays.
            while (stream.hasRemaining()) {
                final long monotonicRaw = PROPERTY_CLOCK_MONOTONIC_RAW.read(stream);
                final long vcount = PROPERTY_VCOUNT.read(stream);

                monotonicRawList.add(monotonicRaw);
                vcountList.add(vcount);
            }

            // Both lists grow together inside the loop, so the arrays have the same length and the
            // constructor's length check passes.
            final long @NonNull [] monotonicRaws = monotonicRawList.toArray();
            final long @NonNull [] vcounts = vcountList.toArray();

            final PerfSyncThreadFrame message = new PerfSyncThreadFrame(cpu, syncThreadPid, syncThreadTid,
                    freq, monotonicRaws, vcounts);
            consumer.consumePerfSyncThreadFrame(message);
        }

        @Override
        public int encode(final @NonNull PerfSyncThreadFrame message,
                final @NonNull IMessageCodecContextV22 context,
                final @NonNull IAPCByteWriter stream) throws IOException {
            PerfSyncThreadFrame.PROPERTY_CPU.write(stream, message.cpu);
            PROPERTY_PID.write(stream, message.syncThreadPid);
            PROPERTY_TID.write(stream, message.syncThreadTid);
            PROPERTY_FREQ.write(stream, message.freq);

            // Writes the pairs interleaved; for example, two samples produce raw0, vcount0, raw1,
            // vcount1, matching the decode loop. The loop bound comes from monotonicRaws alone,
            // which relies on the constructor's length check.
            for (int idx = 0; idx < message.monotonicRaws.length; idx++) {
                PROPERTY_CLOCK_MONOTONIC_RAW.write(stream, message.monotonicRaws[idx]);
                PROPERTY_VCOUNT.write(stream, message.vcounts[idx]);
            }

            return token();
        }

        @Override
        public int token() {
            return 15;
        }
    }
}
