/*
 * Starts the decoding of an external channel. Each channel gets a ChannelDecoder that collects
 * bytes across chunks until the first newline, then treats the line as the protocol name. Based on
 * that name it creates the ftrace or Perfetto decoder, or marks the channel as unknown. After
 * that, every chunk goes to the chosen decoder, and a chunk that fails to decode is reported as a
 * warning and skipped while decoding goes on. IOExceptions other than protobuf parse errors still
 * propagate.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import com.belbelio.streamline.jni.common.WarningItem;
import com.belbelio.utils.function.IThrowingLongFunction;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The decoders of external channels. A channel's data starts with the name of its protocol and
 * a newline ("FTRACE 1", "PERFETTO"); the rest goes to that protocol's decoder. A channel of
 * another protocol is skipped with a warning, and so is the rest of a chunk that its decoder fails
 * on (an ftrace line whose numbers do not fit, a TracePacket that does not parse). A Perfetto chunk
 * with another byte where a packet's tag byte should be gets no warning: {@link EStatePerfetto} only
 * logs it, drops the chunk from that byte on with what it holds of earlier chunks, and reads on
 * from the next chunk.
 */
public final class ExternalProtocols {
    private ExternalProtocols() {
    }

    /**
     * Matches {@link IExternalProtocolProvider}: gives a decoder that picks the channel's
     * protocol from its first line.
     */
    public static @Nullable IExternalProtocolDecoder get(@NonNull ExternalProtocolChannel channel,
            @NonNull IThrowingLongFunction<@NonNull IExternalProtocolPassTwoState, IOException> stateProvider,
            @NonNull IThrowingLongFunction<@NonNull IExternalProtocolEventStream, IOException> outputProvider,
            boolean indexOnly, boolean isAtraceEnabled) throws IOException {
        // The state and the output are looked up by the channel's VM once, when the decoder is
        // made, and kept for the channel's lifetime.
        return new ChannelDecoder(channel, stateProvider.apply(channel.vmUID), outputProvider.apply(channel.vmUID),
                isAtraceEnabled);
    }

    /**
     * @return the decoder of the protocol, or null when there is none
     */
    private static @Nullable IExternalProtocolDecoder create(@NonNull String protocol,
            @NonNull ExternalProtocolChannel channel, @NonNull IExternalProtocolPassTwoState state,
            @NonNull IExternalProtocolEventStream output, boolean isAtraceEnabled) {
        // The protocol must match a PROTOCOL constant exactly. Any extra bytes, such as a trailing
        // carriage return, make it unknown.
        switch (protocol) {
        case EStateFtraceV1.PROTOCOL:
            return new EStateFtraceV1(channel, state, output, isAtraceEnabled);
        case EStatePerfetto.PROTOCOL:
            return new EStatePerfetto(output);
        default:
            return null;
        }
    }

    /**
     * Holds the protocol choice for one channel. It is either still reading the header, decoding
     * with a known decoder, or ignoring the channel as unknown.
     */
    private static final class ChannelDecoder implements IExternalProtocolDecoder {
        private final @NonNull ExternalProtocolChannel channel;
        private final @NonNull IExternalProtocolPassTwoState state;
        private final @NonNull IExternalProtocolEventStream output;
        private final boolean isAtraceEnabled;
        /** The first line, while it is incomplete */
        private final @NonNull ByteArrayOutputStream header = new ByteArrayOutputStream();
        private @Nullable IExternalProtocolDecoder decoder;
        /**
         * Once set, the header is not read again and all data is dropped. The warning is only
         * given once.
         */
        private boolean unknown;

        ChannelDecoder(@NonNull ExternalProtocolChannel channel, @NonNull IExternalProtocolPassTwoState state,
                @NonNull IExternalProtocolEventStream output, boolean isAtraceEnabled) {
            this.channel = channel;
            this.state = state;
            this.output = output;
            this.isAtraceEnabled = isAtraceEnabled;
        }

        @Override
        public void process(byte @NonNull [] data) throws IOException {
            final @Nullable IExternalProtocolDecoder known = decoder;
            if (known != null) {
                decode(known, data);
                return;
            }
            if (unknown) {
                return;
            }
            // Finds the first newline in this chunk. If there is none, newline equals the chunk
            // length and the whole chunk is part of the header.
            int newline = 0;
            while (newline < data.length && data[newline] != '\n') {
                newline++;
            }
            // Excludes the newline, so "FTRACE 1" split over two chunks as "FTR" and "ACE 1\n"
            // still gives "FTRACE 1".
            header.write(data, 0, newline);
            if (newline == data.length) {
                return;
            }
            // Decoded only once the line is complete, so a multi-byte character split across
            // chunks is read whole.
            final String protocol = header.toString(StandardCharsets.UTF_8);
            final @Nullable IExternalProtocolDecoder created = create(protocol, channel, state, output,
                    isAtraceEnabled);
            if (created == null) {
                unknown = true;
                // The channel's text is written through its toString.
                output.warning(new WarningItem("Unknown external data",
                        channel + " has the protocol \"" + protocol + "\", which cannot be read: its data is skipped."));
                return;
            }
            decoder = created;
            // The bytes after the newline are the first data of the protocol. When the newline is
            // the chunk's last byte, the decoder gets an empty array.
            decode(created, Arrays.copyOfRange(data, newline + 1, data.length));
        }

        private void decode(@NonNull IExternalProtocolDecoder known, byte @NonNull [] data) throws IOException {
            try {
                known.process(data);
            } catch (InvalidProtocolBufferException | RuntimeException e) {
                output.warning(new WarningItem("Malformed external data",
                        channel + ": a chunk that could not be decoded was skipped (" + e.getMessage() + ")."));
            }
        }

        @Override
        public boolean reorderable() {
            final @Nullable IExternalProtocolDecoder known = decoder;
            // False while the protocol is unknown or not yet read.
            return known != null && known.reorderable();
        }

        @Override
        public void close() throws IOException {
            // A channel that never got a decoder has nothing to close.
            final @Nullable IExternalProtocolDecoder known = decoder;
            if (known != null) {
                known.close();
            }
        }
    }
}
