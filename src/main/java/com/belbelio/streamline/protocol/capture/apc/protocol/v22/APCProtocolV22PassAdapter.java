/*
 * Decodes one v22 frame per process call and also writes frames in the same layout through encode.
 * A frame's first packed int is a codec token, and the chain in process picks the matching codec,
 * which reads the rest of the frame from the same reader. The decoded records go to a message
 * consumer built per frame around the frame's address and the consumer for one fixed VM. All
 * frames share one codec context, which reports the protocol version and resolves perf attributes
 * through the function given to the constructor.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.v22;

import com.belbelio.streamline.analysis.database.api.profiling.IBacktraceSource;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.protocol.ProtocolException;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.protocol.DelayProcessingException;
import com.belbelio.streamline.protocol.capture.apc.protocol.IAPCProtocolVersionPassAdapter;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorProtocolEventConsumer;
import com.belbelio.streamline.protocol.gator.io.ByteArrayOutputStreamAPCByteWriter;
import com.belbelio.streamline.protocol.gator.io.ByteBufferAPCByteReader;
import com.belbelio.streamline.protocol.gator.messages.IMessage;
import com.belbelio.streamline.protocol.gator.messages.IMessageCodec;
import com.belbelio.streamline.protocol.gator.v22.BlockCounterFrame;
import com.belbelio.streamline.protocol.gator.v22.ExternalFrame;
import com.belbelio.streamline.protocol.gator.v22.MetadataFrame;
import com.belbelio.streamline.protocol.gator.v22.ProcFrame;
import com.belbelio.streamline.protocol.gator.v22.SummaryFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.IMessageCodecContextPerfV22;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfAuxFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfDataFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfSyncThreadFrame;

import java.io.IOException;
import java.util.function.IntFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Decodes v22 frames: a frame is its type token as a packed int, then the body that the token's
 * codec reads, to the end of the frame. The records go to the consumer of VM
 * {@link GatorPassStreamingMessageConsumerV22#VMUID} through {@link GatorPassStreamingMessageConsumerV22}.
 * A frame that can't be decoded, or whose records can't be read, gives a {@link ProtocolException} naming
 * its file and offset.
 */
public final class APCProtocolV22PassAdapter implements IAPCProtocolVersionPassAdapter {
    /**
     * The protocol version that the codecs are given, both when frames are read and when
     * {@link #encode} writes them.
     */
    public static final int PROTOCOL_VERSION_NO = 900;

    /**
     * Created once and shared by every frame this adapter decodes.
     */
    private final @NonNull IMessageCodecContextPerfV22 context;

    /**
     * @param perfEventAttributeByKey the perf attributes known so far, which the perf key records
     *            need
     */
    public APCProtocolV22PassAdapter(@NonNull IntFunction<@Nullable EventAttribute> perfEventAttributeByKey) {
        // The lookup calls the function each time, so attributes that become known after the
        // adapter is built are still found.
        context = new IMessageCodecContextPerfV22() {
            @Override
            public int getProtocolVersionNo() {
                return PROTOCOL_VERSION_NO;
            }

            @Override
            public @Nullable EventAttribute getPerfEventAttributeByKey(int key) {
                return perfEventAttributeByKey.apply(key);
            }
        };
    }

    /**
     * @return the bytes of a v22 frame as {@link #process} reads them
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static byte @NonNull [] encode(@NonNull IMessage<?> frame,
            @NonNull IntFunction<@Nullable EventAttribute> perfEventAttributeByKey) throws IOException {
        // The codec is used raw because the frame's type is only known as a wildcard.
        final IMessageCodec codec = frame.getCodec();
        final ByteArrayOutputStreamAPCByteWriter writer = new ByteArrayOutputStreamAPCByteWriter();
        // The token goes first, as process reads it with getPackedInt before choosing a codec.
        writer.writePackedInt(codec.token());
        // An adapter is built here only for its context, so the body is written with the same
        // version number and attribute lookup that decoding uses.
        codec.encode(frame, new APCProtocolV22PassAdapter(perfEventAttributeByKey).context, writer);
        return writer.data();
    }

    @Override
    public void process(@NonNull IGatorProtocolEventConsumer consumer, @NonNull APCFrameAddress address,
            byte @NonNull [] data) throws IOException {
        // A fresh consumer per frame carries this frame's address, tagging its samples as periodic
        // samples for the fixed VM.
        final GatorPassStreamingMessageConsumerV22 messageConsumer = new GatorPassStreamingMessageConsumerV22(address,
                IBacktraceSource.PERIODIC_SAMPLES, consumer.getConsumerForVm(GatorPassStreamingMessageConsumerV22.VMUID));
        try {
            // Record offsets (those of external data) count from the start of the frame.
            final ByteBufferAPCByteReader reader = new ByteBufferAPCByteReader(data);
            // The reader starts at the first byte of data, so the token is always the frame's
            // first value.
            final int token = reader.getPackedInt();
            // Each codec is checked in turn against the token; only one matches, and it decodes
            // the frame body that follows.
            if (token == SummaryFrame.Codec.INSTANCE.token()) {
                SummaryFrame.Codec.INSTANCE.decode(token, context, reader, messageConsumer);
            } else if (token == BlockCounterFrame.Codec.INSTANCE.token()) {
                BlockCounterFrame.Codec.INSTANCE.decode(token, context, reader, messageConsumer);
            } else if (token == ExternalFrame.Codec.INSTANCE.token()) {
                ExternalFrame.Codec.INSTANCE.decode(token, context, reader, messageConsumer);
            } else if (token == MetadataFrame.Codec.INSTANCE.token()) {
                MetadataFrame.Codec.INSTANCE.decode(token, context, reader, messageConsumer);
            } else if (token == ProcFrame.Codec.INSTANCE.token()) {
                ProcFrame.Codec.INSTANCE.decode(token, context, reader, messageConsumer);
            } else if (token == PerfDataFrame.Codec.INSTANCE.token()) {
                PerfDataFrame.Codec.INSTANCE.decode(token, context, reader, messageConsumer);
            } else if (token == PerfAuxFrame.Codec.INSTANCE.token()) {
                PerfAuxFrame.Codec.INSTANCE.decode(token, context, reader, messageConsumer);
            } else if (token == PerfSyncThreadFrame.Codec.INSTANCE.token()) {
                PerfSyncThreadFrame.Codec.INSTANCE.decode(token, context, reader, messageConsumer);
            } else {
                // This IOException is caught below and turned into a ProtocolException with the
                // frame's address.
                throw new IOException("Unknown frame type " + token);
            }
        } catch (DelayProcessingException e) {
            // This catch comes before the wider one, so a DelayProcessingException reaches the
            // caller as it is, without being wrapped.
            throw e;
        } catch (IOException | RuntimeException e) {
            // A record whose text or values can't be read (a maps line without hexadecimal
            // addresses) is as corrupt as one that can't be decoded.
            throw new ProtocolException(ProtocolException.Reason.FAILED_TO_READ_FRAME_CONTENTS,
                    "Frame at " + address + ": " + e.getMessage(), e);
        }
    }
}
