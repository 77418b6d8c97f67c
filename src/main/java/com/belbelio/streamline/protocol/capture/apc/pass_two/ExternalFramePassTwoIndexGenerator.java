/*
 * Builds, for each external protocol channel, a deferred index that turns the channel's captured
 * frames into time-stamped address ranges once a timestamp mapper is available. forAll passes
 * every channel to processChannel. processChannel loads each frame through the frame loader, feeds
 * it to a decoder from the protocol provider, and collects each decoded entry's earliest and
 * latest timestamps from one tracking event stream. Complete timestamps are also reported to a
 * time range tracker chosen per VM. The returned functions map raw timestamps only when they are
 * applied: reorderable protocols are then sorted by time, and in both paths each entry's bounds
 * are limited by ITimestampMapper.min against the earliest timestamp of the entry after it.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.protocol.DelayProcessingException;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.ExternalProtocolChannel;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.ExternalProtocols;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.IExternalProtocolDecoder;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.IExternalProtocolEventStream;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.IExternalProtocolPassTwoState;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.IExternalProtocolProvider;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.TimestampTrackingExternalProtocolEventStream;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.capture.apc.time.ITimestampMapper;
import com.belbelio.streamline.protocol.capture.apc.time.Timestamp;
import com.belbelio.utils.function.IThrowingConsumer;
import com.belbelio.utils.function.IThrowingFunction;
import com.belbelio.utils.function.IThrowingIntFunction;
import com.belbelio.utils.function.IThrowingLongFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.LongFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ExternalFramePassTwoIndexGenerator {
    /**
     * Used for protocols that are not reorderable, so decode order is kept as is. Timestamps are
     * mapped lazily inside the getter, so mapping and the backward clamping happen in a single
     * pass over the array. Incomplete entries get no special handling here and keep the
     * placeholder timestamp copied from the previous entry. A DelayProcessingException from the
     * mapper propagates to the caller.
     */
    private static @NonNull ExternalAPCFrameAddress @NonNull [] createExternalAddressForNonSortableData(@NonNull ITimestampMapper mapper,
            @NonNull List<@NonNull APCFrameAddress> addresses, @NonNull List<@NonNull Timestamp> earliestTimestamps,
            @NonNull List<@NonNull Timestamp> latestTimestamps) throws DelayProcessingException {
        assert addresses.size() == earliestTimestamps.size();
        assert latestTimestamps.size() == earliestTimestamps.size();
        @NonNull ExternalAPCFrameAddress @NonNull [] result = new ExternalAPCFrameAddress[addresses.size()];


        // We only know that there is a timestamp and that the messages are ordered
        enforceNonOverlapingFrames(result, i -> {
            return new ExternalAPCFrameAddress(addresses.get(i), map(mapper, earliestTimestamps.get(i)),
                    map(mapper, latestTimestamps.get(i)));
        });
        return result;
    }

    private static @NonNull ExternalAPCFrameAddress @NonNull [] createExternalAddressForSortableData(@NonNull ITimestampMapper mapper,
            @NonNull List<@NonNull APCFrameAddress> addresses, @NonNull List<@NonNull Timestamp> earliestTimestamps,
            @NonNull List<@NonNull Timestamp> latestTimestamps,
            @NonNull BitSet isIncomplete) throws DelayProcessingException {
        assert addresses.size() == earliestTimestamps.size();
        assert latestTimestamps.size() == earliestTimestamps.size();
        int frameCount = addresses.size();
        @NonNull ExternalAPCFrameAddress @NonNull [] result = new ExternalAPCFrameAddress[frameCount];

        // The last entry has no successor, so it is mapped unchanged and seeds the backward walk.
        // frameCount is at least 2 here, because channels with a single entry go through mapSingle
        // instead.
        long nextFramesEarliestTimestamp = map(mapper, earliestTimestamps.get(frameCount - 1));
        APCFrameAddress nextAddress = addresses.get(frameCount - 1);
        result[result.length - 1] = new ExternalAPCFrameAddress(nextAddress, nextFramesEarliestTimestamp,
                map(mapper, latestTimestamps.get(frameCount - 1)));

        // The walk runs backward so that each entry can see the already resolved earliest
        // timestamp of the entry after it.
        for (int frameIndex = frameCount - 2; frameIndex >= 0; frameIndex--) {
            APCFrameAddress currentAddress = addresses.get(frameIndex);
            long currentFramesEarliestTimestamp = map(mapper, earliestTimestamps.get(frameIndex));
            long currentFramesLatestTimestamp = map(mapper, latestTimestamps.get(frameIndex));
            assert currentAddress.compareTo(nextAddress) < 0;
            long earliest, latest;
            // An incomplete entry carries only a copied placeholder, so it is pinned to a
            // zero-length range at the next entry's resolved earliest timestamp. Example: entries
            // 3 and 4 are incomplete and entry 5's earliest maps to 40. Entry 4 becomes 40..40,
            // and entry 3 then also becomes 40..40, because nextFramesEarliestTimestamp is now 40.
            // A trailing incomplete entry keeps its own mapped placeholder.
            if (isIncomplete.get(frameIndex)) {
                earliest = latest = nextFramesEarliestTimestamp;
            } else {
                earliest = currentFramesEarliestTimestamp;
                latest = currentFramesLatestTimestamp;
            }
            // The chosen earliest value, not the raw one, is carried backward, so a run of
            // incomplete entries all resolve to the same value.
            nextFramesEarliestTimestamp = earliest;
            nextAddress = currentAddress;
            result[frameIndex] = new ExternalAPCFrameAddress(currentAddress, earliest, latest);
        }

        // We assume the message order only corresponds to the timestamp order if the messages are sortable
        sortByTimestampInfo(result);


        // This is mostly no-op since if you sort by given timestamps such as data then reordering won't happen
        // However if the timestamps are synthesized such as counters then the timestamps for a sortable data protocol are non-decreasing
        // As such earliests/latests only ever get replaced with the earliest ones
        enforceNonOverlapingFrames(result, i -> result[i]);

        return result;
    }

    /**
     * Walks the array from the end and replaces each entry with the getter's value, with both
     * bounds passed through ITimestampMapper.min against the already adjusted earliest timestamp
     * of the next entry. A change near the tail can therefore cascade toward the front. The method
     * requires at least two entries. The getter is called once per index, last index first, and
     * may either build entries (non-sortable path) or return the ones already in the array
     * (sortable path).
     */
    private static void enforceNonOverlapingFrames(@NonNull ExternalAPCFrameAddress @NonNull [] result,
            @NonNull IThrowingIntFunction<@NonNull ExternalAPCFrameAddress, DelayProcessingException> getter)
            throws DelayProcessingException {
        assert result.length > 1;
        result[result.length - 1] = getter.apply(result.length - 1);
        long nextFramesEarliestTimestamp = result[result.length - 1].earliestTimestamp;
        for (int frameIndex = result.length - 2; frameIndex >= 0; frameIndex--) {
            ExternalAPCFrameAddress currentEntry = getter.apply(frameIndex);
            long earliest = ITimestampMapper.min(currentEntry.earliestTimestamp, nextFramesEarliestTimestamp);
            long latest = ITimestampMapper.min(currentEntry.latestTimestamp, nextFramesEarliestTimestamp);

            nextFramesEarliestTimestamp = earliest;
            // The same object is kept when neither bound changed, so a new address is allocated
            // only for entries that were altered.
            if (currentEntry.earliestTimestamp == earliest && currentEntry.latestTimestamp == latest) {
                result[frameIndex] = currentEntry;
            } else {
                result[frameIndex] =
                        new ExternalAPCFrameAddress(currentEntry.address, earliest, latest);
            }
        }
    }


    /**
     * Maps a captured timestamp through the mapper using the timestamp's own clock source. This
     * call is where a DelayProcessingException can arise, and the deferred index functions pass it
     * on.
     */
    private static long map(@NonNull ITimestampMapper mapper, @NonNull Timestamp timestamp)
            throws DelayProcessingException {
        return mapper.mapTimestamp(timestamp.clockSource, timestamp.timestamp);
    }

    /**
     * Captures the gathered lists in a function that rebuilds the whole index each time it is
     * applied to a mapper; no result is cached between calls.
     */
    @NonNull
    private static IThrowingFunction<@NonNull ITimestampMapper, @NonNull ExternalAPCFrameAddress @Nullable [], DelayProcessingException> mapperForExternalAddressForNonSortableData(
            @NonNull ArrayList<@NonNull APCFrameAddress> entryAddresses,
            @NonNull ArrayList<@NonNull Timestamp> entryEarliestTimestamps,
            @NonNull ArrayList<@NonNull Timestamp> entryLatestTimestamps) {
        return mapper -> createExternalAddressForNonSortableData(mapper, entryAddresses, entryEarliestTimestamps,
                entryLatestTimestamps);
    }

    @NonNull
    private static IThrowingFunction<@NonNull ITimestampMapper, @NonNull ExternalAPCFrameAddress @Nullable [], DelayProcessingException> mapperForExternalAddressForSortableData(
            @NonNull List<@NonNull APCFrameAddress> entryAddresses,
            @NonNull List<@NonNull Timestamp> entryEarliestTimestamps,
            @NonNull List<@NonNull Timestamp> entryLatestTimestamps, @NonNull BitSet entryIsIncomplete) {
        return mapper -> createExternalAddressForSortableData(mapper, entryAddresses, entryEarliestTimestamps,
                entryLatestTimestamps, entryIsIncomplete);
    }

    /**
     * Handles the single-entry case by mapping directly, with no sorting or clamping. This also
     * keeps enforceNonOverlapingFrames away from arrays with fewer than two entries.
     */
    @NonNull
    private static IThrowingFunction<@NonNull ITimestampMapper, @NonNull ExternalAPCFrameAddress @Nullable [], DelayProcessingException> mapSingle(
            @NonNull APCFrameAddress address, @NonNull Timestamp earliest, @NonNull Timestamp latest) {
        return mapper -> new ExternalAPCFrameAddress @Nullable []{new ExternalAPCFrameAddress(address,
                mapper.mapTimestamp(earliest.clockSource, earliest.timestamp),
                mapper.mapTimestamp(latest.clockSource, latest.timestamp))};
    }

    /**
     * Orders entries by earliest timestamp, then by shorter span, then by address. Example: 5..9
     * and 5..7 share earliest 5 and have spans 4 and 2, so 5..7 sorts first; if the spans are also
     * equal, address order decides.
     */
    private static void sortByTimestampInfo(@NonNull ExternalAPCFrameAddress @NonNull [] frameAddresses) {
        Arrays.sort(frameAddresses, new Comparator<ExternalAPCFrameAddress>() {
            @Override
            public int compare(ExternalAPCFrameAddress o1, ExternalAPCFrameAddress o2) {
                int byEarlyTimestamp = Long.compare(o1.earliestTimestamp, o2.earliestTimestamp);
                if (byEarlyTimestamp != 0) {
                    return byEarlyTimestamp;
                }
                int byTimeSpan = Long.compare(timespan(o1), timespan(o2));
                if (byTimeSpan != 0) {
                    return byTimeSpan;
                }
                return o1.address.compareTo(o2.address);
            }

        });
    }

    private static long timespan(@NonNull ExternalAPCFrameAddress addr) {
        return addr.latestTimestamp - addr.earliestTimestamp;
    }

    /**
     * Supplies a decoder for a channel, or null; a null decoder leaves the channel out of the
     * index.
     */
    @NonNull
    private final IExternalProtocolProvider externalProtocolProvider;
    /**
     * Reads the raw bytes for a frame address, and its IOException propagates out of forAll.
     */
    @NonNull
    private final IThrowingFunction<@NonNull APCFrameAddress, byte @NonNull [], IOException> frameLoader;
    /**
     * Passed unchanged to the protocol provider whenever a decoder is requested.
     */
    @NonNull
    private final IThrowingLongFunction<@NonNull IExternalProtocolPassTwoState, IOException> stateProvider;

    public ExternalFramePassTwoIndexGenerator(@NonNull IExternalProtocolProvider externalProtocolProvider,
            @NonNull IThrowingFunction<@NonNull APCFrameAddress, byte @NonNull [], IOException> frameLoader,
            @NonNull IThrowingLongFunction<@NonNull IExternalProtocolPassTwoState, IOException> stateProvider) {
        this.externalProtocolProvider = externalProtocolProvider;
        this.frameLoader = frameLoader;
        this.stateProvider = stateProvider;
    }

    /**
     * Uses ExternalProtocols::get as the protocol provider.
     */
    public ExternalFramePassTwoIndexGenerator(
            @NonNull IThrowingFunction<@NonNull APCFrameAddress, byte @NonNull [], IOException> frameLoader,
            @NonNull IThrowingLongFunction<@NonNull IExternalProtocolPassTwoState, IOException> stateProvider) {
        this(ExternalProtocols::get, frameLoader, stateProvider);
    }

    /**
     * The result is a TreeMap, so its keys follow channel ordering. A channel for which
     * processChannel returns null (no decoder, no frames or no decoded entries) is left out rather
     * than mapped to null. Channels are processed one after another, and each decoder is closed
     * before the next channel begins.
     */
    @NonNull
    @SuppressWarnings("resource")
    public SortedMap<
            @NonNull ExternalProtocolChannel,
            @NonNull IThrowingFunction<
                    @NonNull ITimestampMapper,
                    @NonNull ExternalAPCFrameAddress @Nullable [],
                    DelayProcessingException>> forAll(
                            @NonNull SortedMap<
                                    @NonNull ExternalProtocolChannel,
                                    @NonNull List<@NonNull APCFrameAddress>> externalIndex,
                            @NonNull LongFunction<@NonNull ITimeRangeTracker> timerangeTrackerSupplier,
                            @NonNull IThrowingConsumer<@NonNull ExternalProtocolChannel, IOException> flusher,
                            boolean isAtraceEnabled)
            throws IOException {
        @NonNull
        SortedMap<@NonNull ExternalProtocolChannel,
                @NonNull IThrowingFunction<@NonNull ITimestampMapper, @NonNull ExternalAPCFrameAddress @Nullable [], DelayProcessingException>> result =
                        new TreeMap<>();
        for (Map.Entry<@NonNull ExternalProtocolChannel, @NonNull List<@NonNull APCFrameAddress>> entry : externalIndex
                .entrySet()) {
            @NonNull
            ExternalProtocolChannel externalChannel = entry.getKey();
            @NonNull List<@NonNull APCFrameAddress> addresses = entry.getValue();

            @Nullable
            IThrowingFunction<@NonNull ITimestampMapper, @NonNull ExternalAPCFrameAddress @Nullable [],
            DelayProcessingException> indexMapper = processChannel(externalChannel, addresses,
                    timerangeTrackerSupplier, flusher, isAtraceEnabled);
            if (indexMapper != null) {
                result.put(externalChannel, indexMapper);
            }

        }
        return result;
    }

    /**
     * Decodes every frame of one channel in order and returns a deferred index builder, or null
     * when there is nothing to index. Timestamps stay raw here and are mapped only when the
     * returned function is applied.
     */
    protected final @Nullable IThrowingFunction<@NonNull ITimestampMapper, @NonNull ExternalAPCFrameAddress @Nullable [],
    DelayProcessingException> processChannel(@NonNull ExternalProtocolChannel externalChannel,
            @NonNull List<@NonNull APCFrameAddress> addresses,
            @NonNull LongFunction<@NonNull ITimeRangeTracker> timerangeTrackerSupplier,
            @NonNull IThrowingConsumer<@NonNull ExternalProtocolChannel, IOException> flusher, boolean isAtraceEnabled)
                    throws IOException {
        // The time range tracker is selected by the channel's vmUID, so it is whatever the
        // supplier returns for that VM id.
        @NonNull
        ITimeRangeTracker timerangeTracker = timerangeTrackerSupplier.apply(externalChannel.vmUID);
        @NonNull
        TimestampTrackingExternalProtocolEventStream timestampTracker =
                new TimestampTrackingExternalProtocolEventStream();
        // The channel id argument is ignored, so any output the decoder opens lands in this one
        // tracking stream.
        @NonNull
        IThrowingLongFunction<@NonNull IExternalProtocolEventStream, IOException> outputProvider =
                externalChannelId -> timestampTracker;
        @Nullable
        IExternalProtocolDecoder nullableExternalProtocol = externalProtocolProvider.get(externalChannel,
                this.stateProvider, outputProvider, false, isAtraceEnabled);
        if (nullableExternalProtocol == null) {
            return null;
        }
        // try-with-resources closes the decoder on every exit path, including the early returns
        // below.
        try (IExternalProtocolDecoder externalProtocol = nullableExternalProtocol) {
            int frameCount = addresses.size();
            if (frameCount == 0) {
                // No frames for channel at all
                return null;
            }
            // Index i of the BitSet and of the three lists always refers to the same entry,
            // because each bit is set at entryAddresses.size() just before the matching add.
            BitSet entryIsIncomplete = new BitSet();
            ArrayList<Timestamp> entryEarliestTimestamps = new ArrayList<>(frameCount);
            ArrayList<Timestamp> entryLatestTimestamps = new ArrayList<>(frameCount);
            ArrayList<APCFrameAddress> entryAddresses = new ArrayList<>(frameCount);
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                @NonNull
                APCFrameAddress address = addresses.get(frameIndex);
                final byte[] data = frameLoader.apply(address);
                externalProtocol.process(data);
                // The flusher runs after the last frame is processed but before its entries are
                // taken, so any events it leads the decoder to emit are collected with that final
                // frame.
                if (frameIndex + 1 == frameCount) {
                    flusher.accept(externalChannel);
                }

                for (TimestampTrackingExternalProtocolEventStream.Entry entry : timestampTracker
                        .takeEntries(address.length)) {
                    Timestamp earliestTimestampInFrame = entry.earliestTimestamp;
                    Timestamp latestTimestampInFrame = entry.latestTimestamp;
                    // An entry covering the whole frame reuses the frame's own address; otherwise
                    // a sub-message address is made from the entry's offset and length.
                    boolean wholeFrame = entry.offset == 0 && entry.length == address.length;
                    APCFrameAddress entryAddress =
                            wholeFrame ? address : address.subMessage(entry.offset, entry.length);

                    // Only entries with a latest timestamp count as complete. These are the only
                    // ones whose raw timestamps reach the time range tracker.
                    if (latestTimestampInFrame != null) {
                        entryIsIncomplete.set(entryAddresses.size(), false);
                        entryAddresses.add(entryAddress);
                        entryEarliestTimestamps.add(earliestTimestampInFrame);
                        entryLatestTimestamps.add(latestTimestampInFrame);
                        timerangeTracker.track(earliestTimestampInFrame.clockSource,
                                earliestTimestampInFrame.timestamp);
                        timerangeTracker.track(latestTimestampInFrame.clockSource, latestTimestampInFrame.timestamp);
                    } else {
                        // No timestamp of its own: reuse the previous entry's latest timestamp
                        @NonNull
                        Timestamp timestamp;
                        // Example: if the previous entry's latest is T, this entry becomes T..T.
                        // The first entry of a channel has no predecessor and falls back to
                        // Timestamp.BEFORE_START.
                        if (entryLatestTimestamps.size() > 0) {
                            timestamp = entryLatestTimestamps.get(entryLatestTimestamps.size() - 1);
                        } else {
                            timestamp = Timestamp.BEFORE_START;
                        }
                        entryIsIncomplete.set(entryAddresses.size(), true);
                        entryAddresses.add(entryAddress);
                        entryEarliestTimestamps.add(timestamp);
                        entryLatestTimestamps.add(timestamp);
                    }
                }
            }

            if (entryAddresses.isEmpty()) {
                return null;
            } else if (entryAddresses.size() == 1) {
                return mapSingle(entryAddresses.get(0), entryEarliestTimestamps.get(0), entryLatestTimestamps.get(0));
            }

            // Only reorderable protocols use the incomplete bits and sorting. The others keep
            // decode order and rely on clamping alone.
            if (externalProtocol.reorderable()) {
                return mapperForExternalAddressForSortableData(entryAddresses, entryEarliestTimestamps,
                        entryLatestTimestamps, entryIsIncomplete);
            } else {
                return mapperForExternalAddressForNonSortableData(entryAddresses, entryEarliestTimestamps,
                        entryLatestTimestamps);
            }
        }
    }

    @FunctionalInterface
    public static interface ITimeRangeTracker {
        /**
         * Receives each complete entry's earliest and latest timestamps in raw, unmapped form,
         * together with their clock source.
         */
        void track(@NonNull ClockSource s, long timestamp);
    }
}
