package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.protocol.capture.apc.index.APCFrameAddressWithVmUIDAndTimestamp;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.ExternalProtocolChannel;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.IExternalProtocolDecoder;
import com.belbelio.streamline.protocol.capture.apc.time.ITimestampMapper;
import com.belbelio.streamline.protocol.misc.event_queue.IFlushableEventQueue;
import com.belbelio.utils.function.IThrowingConsumer;
import com.belbelio.utils.function.IThrowingFunction;
import com.belbelio.utils.function.Throwing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Consolidates APC frames into a single event stream for consumption, using timestamps extracted from the packet to decide the
 * order.
 * <p>
 * 'flushable' is an {@link IFlushableEventQueue} that executes any queued events up to a timestamp.
 *
 */
public class APCFrameRecordReloader {
    private interface IChannelProcessor {
        /**
         * If there is any data, emits the next packet and returns <code>true</code>. Otherwise, returns <code>false</code>
         *
         * @throws IOException
         */
        boolean flushNext() throws IOException;

        /**
         * Returns the timestamp after which {@link #flushNext()} <b>MUST</b> be called, or {@link Long#MAX_VALUE} if data is
         * exhausted.
         * <p>
         * If two channels have the same flushable timestamp, it does not matter which get flushed first.
         */
        long getLastFlushableTimestamp();
    }

    /**
     * Emits one channel's frames in list order. A frame's earliest timestamp is the point by which
     * it must be emitted.
     */
    private final class ExternalProtocolChannelProcessor implements IChannelProcessor {
        private final @NonNull ExternalProtocolChannel channel;
        private final @NonNull IExternalProtocolDecoder decoder;
        private final @NonNull Iterator<@NonNull ExternalAPCFrameAddress> iterator;
        private ExternalAPCFrameAddress nextItem = null;

        public ExternalProtocolChannelProcessor(@NonNull ExternalProtocolChannel channel,
                @NonNull IExternalProtocolDecoder decoder, @NonNull List<@NonNull ExternalAPCFrameAddress> frameList) {
            this.channel = channel;
            this.decoder = decoder;
            this.iterator = frameList.iterator();
            // Loads the first frame at once so the flushable timestamp is right before the first
            // flushNext.
            next();
        }

        private void next() {
            if (iterator.hasNext()) {
                nextItem = iterator.next();
            }
            else {
                nextItem = null;
            }
        }

        @Override
        public boolean flushNext() throws IOException {
            final ExternalAPCFrameAddress externalFrameAddress = nextItem;
            if (externalFrameAddress != null) {
                final long lastTimestamp = externalFrameAddress.earliestTimestamp;
                externalConsumer.process(externalFrameAddress.address, decoder);

                // Checks that the frame just processed does not end before it starts.
                assert ITimestampMapper.compare(lastTimestamp, externalFrameAddress.latestTimestamp) <= 0 :
                    channel + ", " + externalFrameAddress.latestTimestamp + " vs " + lastTimestamp;

                next();
            }

            // Returns false right after the last frame is emitted, or at once for an empty list,
            // so the caller drops the channel without an extra call.
            if (nextItem != null) {
                return true;
            }
            return false;
        }

        @Override
        public long getLastFlushableTimestamp() {
            // An exhausted channel reports MAX_VALUE so it is never picked ahead of one that still
            // has data.
            return nextItem != null ? nextItem.earliestTimestamp : Long.MAX_VALUE;
        }

        @Override
        public String toString() {
            return channel.toString();
        }
    }

    /**
     * Emits primary frames in list order, keyed on each frame's single timestamp.
     */
    private final class PrimaryChannelProcessor implements IChannelProcessor {
        private @Nullable APCFrameAddressWithVmUIDAndTimestamp currentAddress;
        private final @NonNull Iterator<@NonNull APCFrameAddressWithVmUIDAndTimestamp> iterator;
        private long lastFlushableTimestamp;

        public PrimaryChannelProcessor(@NonNull List<@NonNull APCFrameAddressWithVmUIDAndTimestamp> frameList) {
            this.iterator = frameList.iterator();
            next();
        }

        @Override
        public boolean flushNext() throws IOException {
            final APCFrameAddressWithVmUIDAndTimestamp address = currentAddress;

            if (address != null) {
                frameConsumer.accept(address.address);
                next();
            }

            if (currentAddress != null) {
                return true;
            }
            return false;
        }

        @Override
        public long getLastFlushableTimestamp() {
            return lastFlushableTimestamp;
        }

        @Override
        public String toString() {
            return "primary-protocol";
        }

        private void next() {
            final APCFrameAddressWithVmUIDAndTimestamp address = iterator.hasNext() ? iterator.next() : null;
            currentAddress = address;
            this.lastFlushableTimestamp = address != null ? address.timestamp : Long.MAX_VALUE;
        }
    }

    protected final @NonNull IThrowingConsumer<@NonNull APCFrameAddress, IOException> frameConsumer;
    protected final @NonNull IExternalProtocolFrameConsumer externalConsumer;

    private final @NonNull IThrowingFunction<@NonNull ExternalProtocolChannel, @Nullable IExternalProtocolDecoder, IOException> externalProtocolProvider;
    private final @NonNull IFlushableEventQueue flushable;
    private final @NonNull SortedMap<@NonNull ExternalProtocolChannel, @NonNull ExternalAPCFrameAddress @NonNull []> externalFrames;
    private final @NonNull List<@NonNull APCFrameAddressWithVmUIDAndTimestamp> normalIndex;

    /**
     *
     * @param frameConsumer callback to consume an {@link APCFrameAddress}
     * @param externalProtocolProvider callback to get the decoder for an external protocol channel, or null
     * @param externalConsumer callback to consume an external protocol address
     * @param normalIndex the primary protocol frames
     * @param externalFrames the external protocol frames of each channel
     * @param flushable hook to flush the timestamp queue for flushable data
     */
    public APCFrameRecordReloader(
            @NonNull IThrowingConsumer<@NonNull APCFrameAddress, IOException> frameConsumer,
            @NonNull IThrowingFunction<@NonNull ExternalProtocolChannel, @Nullable IExternalProtocolDecoder, IOException> externalProtocolProvider,
            @NonNull IExternalProtocolFrameConsumer externalConsumer,
            @NonNull List<@NonNull APCFrameAddressWithVmUIDAndTimestamp> normalIndex,
            @NonNull SortedMap<@NonNull ExternalProtocolChannel, @NonNull ExternalAPCFrameAddress @NonNull []> externalFrames,
            @NonNull IFlushableEventQueue flushable) {
        this.frameConsumer = frameConsumer;
        this.externalProtocolProvider = externalProtocolProvider;
        this.externalConsumer = externalConsumer;
        this.normalIndex = normalIndex;
        this.externalFrames = externalFrames;
        this.flushable = flushable;
    }

    public void run() throws IOException {
        // Consolidate multiple streams of timestamp-ordered events into one
        Throwing.closeAlways(closer -> {

            // Merge all APC frame information into a single stream that is split into APC and
            // External Protocol
            final List<@NonNull IChannelProcessor> channelLoaders = new ArrayList<>();
            // Added first so that, on equal timestamps, primary frames go before external ones.
            // External channels follow in the sorted map's key order.
            channelLoaders.add(new PrimaryChannelProcessor(normalIndex));
            for (Map.Entry<@NonNull ExternalProtocolChannel, @NonNull ExternalAPCFrameAddress @NonNull []> entry : externalFrames.entrySet()) {
                final @NonNull ExternalProtocolChannel channel = entry.getKey();
                final @NonNull List<@NonNull ExternalAPCFrameAddress> list = Arrays.asList(entry.getValue());

                // The decoder is registered with the closer so it is closed when run ends, even on
                // failure. Channels with no decoder are skipped, and their frames are never
                // emitted.
                final @Nullable IExternalProtocolDecoder externalProtocol = closer.trackIfNotNull(externalProtocolProvider.apply(channel));
                if (externalProtocol != null) {
                    channelLoaders.add(new ExternalProtocolChannelProcessor(channel, externalProtocol, list));
                }
            }

            // Consume and resolve each channel in sequence
            long lastFlushTimestamp = -1;
            // Each pass emits at most one frame, from the channel whose next frame is due first.
            while (!channelLoaders.isEmpty()) {
                long earliestLastTimestamp = Long.MAX_VALUE;
                IChannelProcessor earliestChannelLoader = null;
                for (IChannelProcessor channelLoader : channelLoaders) {
                    final long channelTimestamp = channelLoader.getLastFlushableTimestamp();

                    // A strict comparison keeps the earliest-added channel on ties.
                    if ((earliestChannelLoader == null) || (ITimestampMapper.compare(earliestLastTimestamp, channelTimestamp) > 0)) {
                        earliestLastTimestamp = channelTimestamp;
                        earliestChannelLoader = channelLoader;
                    }
                }

                assert earliestChannelLoader != null;

                // False means nothing is left in this channel; its last frame, if any, was already
                // emitted.
                if (!earliestChannelLoader.flushNext()) {
                    // This one has been exhausted
                    channelLoaders.remove(earliestChannelLoader);
                }

                // All events up to this point can be flushed.
                lastFlushTimestamp = ITimestampMapper.max(lastFlushTimestamp, earliestLastTimestamp);
                // The chosen timestamp was the smallest among all channels, so no frame still
                // pending is due earlier. Taking the max keeps the flush point from moving
                // backwards.
                flushable.flushUpTo(lastFlushTimestamp);
            }

            // Flush all queued events
            flushable.flushAll();
            return null;
        });
    }
}
