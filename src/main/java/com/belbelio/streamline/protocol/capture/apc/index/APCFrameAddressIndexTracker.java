package com.belbelio.streamline.protocol.capture.apc.index;

import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.ExternalProtocolChannel;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.ExternalProtocolMessageProperties;
import com.belbelio.streamline.protocol.capture.apc.time.ITimestampMapper;
import com.belbelio.streamline.protocol.capture.apc.time.Timestamp;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.IThrowingLongFunction;

import gnu.trove.map.TIntLongMap;
import gnu.trove.map.hash.TIntLongHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Tracks frames (as reported by {@link #frameTimestamp(APCFrameAddress, long, Timestamp)}) and external messages (as
 * reported by {@link #frameExternal(APCFrameAddress, ExternalProtocolMessageProperties)}) and can then be used interact
 * with them via {@link #createIndex()}.
 */
public final class APCFrameAddressIndexTracker implements IAPCFrameAddressIndexTracker, IAPCFrameAddressIndex {

    /**
     * Appears in external messages list.
     */
    @NonNull
    private final Map<ExternalProtocolChannel, List<APCFrameAddress>> externalMessages = new HashMap<>();

    /**
     * When true, every perf entry is stored with device number 0, so createIndex caps perf
     * timestamps across all of a VM's perf frames rather than per core.
     */
    private final boolean perfFramesMayContainManyCores;

    /**
     * Keyed by VM UID; each list is in arrival order, with consecutive entries for the same
     * address merged into one.
     */
    @NonNull
    private final Map<Long, List<AddressIndexEntry>> timestamps = new HashMap<>();

    @NonNull
    private final IThrowingLongFunction<ITimestampMapper, IOException> timesyncInformationProvider;

    /**
     * Construct a tracker
     * 
     * @param perfFramesMayContainManyCores if true, then perf frames would be assumed to be able to contain data for
     *            many cores
     * @param timesyncInformationProvider provider for time sync information, given the VM UID.
     */
    public APCFrameAddressIndexTracker(boolean perfFramesMayContainManyCores,
            @NonNull IThrowingLongFunction<ITimestampMapper, IOException> timesyncInformationProvider) {
        this.perfFramesMayContainManyCores = perfFramesMayContainManyCores;
        this.timesyncInformationProvider = timesyncInformationProvider;
    }

    /**
     * Creates an external messages index which gives the list of APC addresses corresponding to external messages for
     * each channel. The list for any given channel is sorted by wire order.
     * 
     * @return external messages index
     */
    @Override
    @NonNull
    public SortedMap<ExternalProtocolChannel, List<APCFrameAddress>> createExternalMessages() {
        // Sort each address list by wire order
        for (List<APCFrameAddress> list : externalMessages.values()) {
            // Lists are sorted in place and the returned map holds these same list objects, so
            // later frameExternal calls still add to them.
            list.sort(Comparator.naturalOrder());
        }

        // The TreeMap orders keys by the natural ordering of ExternalProtocolChannel.
        return Collections.unmodifiableSortedMap(new TreeMap<>(externalMessages));
    }

    /**
     * Creates an APC timestamp index. The index is sorted by timestamp, then by wire order.
     * 
     * @return APC timestamp index
     * @throws IOException if I/O error occurs when reading time sync information
     */
    @Override
    @NonNull
    public List<APCFrameAddressWithVmUIDAndTimestamp> createIndex() throws IOException {
        List<APCFrameAddressWithVmUIDAndTimestamp> result = new ArrayList<>(timestamps.size());

        for (Map.Entry<Long, @NonNull List<AddressIndexEntry>> mEntry : timestamps.entrySet()) {
            final long vmUID = mEntry.getKey().longValue();
            final List<AddressIndexEntry> timestamps = mEntry.getValue();
            // The provider is called once per VM, and all of that VM's entries are mapped with its
            // result.
            final ITimestampMapper timesyncInformation = timesyncInformationProvider.apply(Long.valueOf(vmUID));

            List<AddressIndexEntry> perfAddresses = new ArrayList<>();
            int count = timestamps.size();
            for (int i = 0; i < count; i++) {
                AddressIndexEntry entry = timestamps.get(i);
                if (entry.perfFrame == false) {
                    Timestamp timestamp = entry.timestamp;
                    long mappedTimestamp = ITimestampMapper.mapTimestamp(timesyncInformation, timestamp);

                    APCFrameAddressWithVmUIDAndTimestamp mappedEntry =
                            new APCFrameAddressWithVmUIDAndTimestamp(entry.address, vmUID, mappedTimestamp);
                    result.add(mappedEntry);
                } else {
                    perfAddresses.add(entry);
                }

                // Nulling each slot lets processed entries be collected early; the list keeps its
                // size, so the index loop stays valid.
                timestamps.set(i, null); // Proactively free memory
            }

            // Building the index consumes the tracked frames, so a second createIndex call returns
            // nothing for frames already indexed.
            timestamps.clear();

            // OK, now we have to deal with perf frames. We have to be careful about out-of-order timestamps
            // This is done by capping each timestamp so it is no higher than any later timestamp for the same core
            if (!perfAddresses.isEmpty()) {
                // Prepare the list (reverse wire order)
                Collections.reverse(perfAddresses);
                // The sort is stable and runs after the reverse, so equal addresses stay
                // newest-first; the loop then visits each core's later frames before its earlier
                // ones.
                Collections.sort(perfAddresses, (a, b) -> -a.address.compareTo(b.address));

                // Run through the list
                TIntLongMap lastTimestamps = new TIntLongHashMap(10, 0.5f, 0, Long.MAX_VALUE); // <core, last timestamp>
                // Long.MAX_VALUE is the map's no-entry value, so the newest frame of each core
                // keeps its own mapped timestamp.
                for (AddressIndexEntry entry : perfAddresses) {
                    // Find last timestamp for this CPU
                    int deviceNumber = entry.perfDeviceNumber;
                    long lastTimestamp = lastTimestamps.get(deviceNumber);

                    Timestamp timestamp = entry.timestamp;
                    long mappedTimestamp = ITimestampMapper.mapTimestamp(timesyncInformation, timestamp);
                    // Capping keeps a core's timestamps non-decreasing in wire order; e.g. an
                    // earlier frame mapped to 120 that precedes a frame mapped to 100 is given
                    // 100.
                    long timestampToUse = ITimestampMapper.min(mappedTimestamp, lastTimestamp);

                    APCFrameAddressWithVmUIDAndTimestamp mappedEntry =
                            new APCFrameAddressWithVmUIDAndTimestamp(entry.address, vmUID, timestampToUse);
                    result.add(mappedEntry);

                    // The capped value is stored, not the raw one, so a low timestamp caps every
                    // earlier frame of that core.
                    lastTimestamps.put(deviceNumber, timestampToUse);
                }
            }
        }

        // Clears every VM's entries; frames reported after this start a new index.
        timestamps.clear();
        // Non-perf and perf entries were appended in separate passes per VM; this single sort
        // interleaves them.
        result.sort(Comparator.naturalOrder());
        return Collections.unmodifiableList(result);
    }

    @Override
    public void frameExternal(@NonNull APCFrameAddress address, @NonNull ExternalProtocolMessageProperties message) {
        // The channel is registered even when the message is empty, so it appears in
        // createExternalMessages with an empty list.
        List<APCFrameAddress> resultList = externalMessages.computeIfAbsent(message.channel, c -> new ArrayList<>());

        // Messages with zero or negative length are not recorded.
        if (message.length > 0) {
            resultList.add(address.subMessage(message.offsetInFrame, message.length));
        }
    }

    @Override
    public void frameTimestamp(@NonNull APCFrameAddress address, long vmUID, @NonNull Timestamp timestamp) {
        frameTimestamp(address, vmUID, timestamp, false, 0);
    }

    @Override
    public void perfFrameTimestamp(@NonNull APCFrameAddress address, long vmUID, @NonNull Timestamp timestamp,
            int deviceNumber) {
        frameTimestamp(address, vmUID, timestamp, true, deviceNumber);
    }

    @Override
    public void removeDeferredFrame(long vmUID, @NonNull APCFrameAddress address) {
        @Nullable List<@NonNull AddressIndexEntry> list = timestamps.get(Long.valueOf(vmUID));
        if (list == null) {
            // No frames for this VM
            return;
        }

        // Removes every entry with this address, not just the latest.
        list.removeIf(entry -> entry.address.equals(address));
    }

    private void frameTimestamp(@NonNull APCFrameAddress address, long vmUID, @NonNull Timestamp timestamp,
            boolean perfFrame, int perfDeviceNumber) {
        // Collapsing to 0 puts all perf frames of a VM into one capping chain in createIndex.
        int perfDeviceNumberToUse = perfFramesMayContainManyCores ? 0 : perfDeviceNumber;
        List<AddressIndexEntry> list = timestamps.computeIfAbsent(Long.valueOf(vmUID), k -> new ArrayList<>());
        int size = list.size();
        if (size > 0) {
            // Two consecutive frames with the exact same address are merged into a single one.
            AddressIndexEntry last = list.get(size - 1);
            // Only the last entry is compared, so a repeat of an earlier, non-adjacent address
            // adds a second entry.
            if (last.address.equals(address)) {
                // A repeated address must carry the same perf flag and device number; this is
                // thrown even when assertions are disabled.
                if (perfFrame != last.perfFrame || perfDeviceNumberToUse != last.perfDeviceNumber)
                    throw new AssertionError();
                // We take the lowest (the earliest) timestamp
                Timestamp lowestTimestamp = NullChecking.neverNull(Timestamp.min(last.timestamp, timestamp));
                // Entries are immutable, so a lower timestamp replaces the entry; an unchanged one
                // is kept as is.
                if (!lowestTimestamp.equals(last.timestamp)) {
                    // We need to make a new list entry
                    list.set(size - 1, new AddressIndexEntry(last.address, lowestTimestamp, perfFrame, perfDeviceNumberToUse));
                }
                return;
            }
        }

        list.add(new AddressIndexEntry(address, timestamp, perfFrame, perfDeviceNumberToUse));
    }

    private static final class AddressIndexEntry implements Comparable<AddressIndexEntry> {
        @NonNull
        public final APCFrameAddress address;

        /**
         * Is this supposed to be part of UI Perf data?
         */
        public final boolean perfFrame;

        /**
         * Only valid if {@link #perfFrame} is true. Indicates which logical CPU the data comes from.
         */
        public final int perfDeviceNumber;

        @NonNull
        public final Timestamp timestamp;

        public AddressIndexEntry(@NonNull APCFrameAddress address, @NonNull Timestamp timestamp, boolean perfFrame,
                int perfDeviceNumber) {
            super();
            this.address = address;
            this.timestamp = timestamp;
            this.perfFrame = perfFrame;
            this.perfDeviceNumber = perfDeviceNumber;
        }

        @Override
        public int compareTo(AddressIndexEntry o) {
            // Orders by timestamp first and uses address order only to break ties.
            int timestampResult = this.timestamp.compareTo(o.timestamp);
            if (timestampResult != 0)
                return timestampResult;

            return this.address.compareTo(o.address);
        }

        @Override
        public String toString() {
            return String.format("%s: %s%s", timestamp, address, perfFrame ? " (perf)" : "");
        }

    }
}
