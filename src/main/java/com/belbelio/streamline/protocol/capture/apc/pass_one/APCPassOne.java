/*
 * Scans every data file of a capture folder in order and feeds each frame to the protocol adapter,
 * which calls back into a per-VM consumer. The consumers fill that VM's state and the shared frame
 * index. getVmState creates a VM's state lazily the first time any frame, mapper lookup or
 * attribute lookup names that VM, so vmStates ends up holding every VM seen. The per-VM states
 * write into the outer object's shared frame index, processing element maps and aux buffer
 * tracker. run must finish before the getters are read, and clusters are loaded only after all
 * frames.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_one;

import com.belbelio.streamline.analysis.model.IVirtualMachineProperties;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.ftrace.TracepointFormat;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.perf.records.EventHeader;
import com.belbelio.streamline.perf.records.ReadFormat;
import com.belbelio.streamline.perf.records.RecordBlob;
import com.belbelio.streamline.perf.records.RegisterValues;
import com.belbelio.streamline.protocol.ProtocolException;
import com.belbelio.streamline.protocol.capture.apc.APCFile;
import com.belbelio.streamline.protocol.capture.apc.index.APCFrameAddressIndexTracker;
import com.belbelio.streamline.protocol.capture.apc.index.IAPCFrameAddressIndex;
import com.belbelio.streamline.protocol.capture.apc.io.APCCaptureFileFrameStream;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrame;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.protocol.IAPCProtocolVersionPassAdapter;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorPerVirtualMachineProtocolEventConsumer;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorProtocolEventConsumer;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.ExternalProtocolChannel;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.ExternalProtocolMessageProperties;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.IPerfDataBufferEventConsumer;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.IPerfProtocolStateTracker;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.PerfAuxDataBufferTracker;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.PerfDataBufferPassProcessor;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.PerfProtocolStateTracker;
import com.belbelio.streamline.protocol.capture.apc.protocol.v22.APCProtocolV22PassAdapter;
import com.belbelio.streamline.protocol.capture.apc.protocol.v22.GatorPassStreamingMessageConsumerV22;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.capture.apc.time.ITimestampMapper;
import com.belbelio.streamline.protocol.capture.apc.time.Timestamp;
import com.belbelio.streamline.protocol.misc.TaskId;
import com.belbelio.streamline.report.model.pe.ProcessingElementDescriptor;
import com.belbelio.streamline.report.model.topology.GatorClusters;
import com.belbelio.streamline.report.model.topology.IClustersInfo;
import com.belbelio.streamline.report.model.topology.XmlClustersInfo;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Pass one of an import: reads every frame of a capture folder in wire order (the data files that
 * APCCaptureFrameWriter names 0000000000, 0000000001, ...) and learns what pass two needs: when
 * each frame happened and where the external messages lie (the frame index), and per VM its perf
 * attributes, tracepoint formats, kernel symbols, clocks and end; the CPUs from the summary's core
 * names, and the clusters from clusters.xml beside the frames (none without it). The perf aux
 * data goes into side files in the aux directory; closing pass one closes them, so it must stay
 * open until pass two is done.
 */
public final class APCPassOne implements Closeable {
    /**
     * Data files are named by exactly ten digits; any other file in the folder is ignored.
     */
    private static final @NonNull Pattern DATA_FILE = Pattern.compile("\\d{10}");

    private final @NonNull File captureFolder;
    private final @NonNull PerfAuxDataBufferTracker auxDataBufferTracker;
    /**
     * Filled only through getVmState, one entry per VM UID.
     */
    private final @NonNull TLongObjectMap<APCPassOnePerVmState> vmStates = new TLongObjectHashMap<>();
    /**
     * Given a function from VM UID to its timestamp mapper so the index can map each VM's raw
     * times; asking for an unseen VM creates its state.
     */
    private final @NonNull APCFrameAddressIndexTracker frameIndex = new APCFrameAddressIndexTracker(true,
            vmUID -> getVmState(vmUID).getTimestampMapper());
    private final @NonNull ProcessingElementReferenceSet peReferenceSet = new ProcessingElementReferenceSet();
    private final @NonNull Map<@NonNull ProcessingElementReference, @NonNull ProcessingElementDescriptor> peProperties =
            new HashMap<>();
    /**
     * Resolves perf event attributes by key only from the VM whose UID is
     * GatorPassStreamingMessageConsumerV22.VMUID, creating that VM's state if needed.
     */
    private final @NonNull APCProtocolV22PassAdapter protocolAdapter = new APCProtocolV22PassAdapter(
            key -> getVmState(GatorPassStreamingMessageConsumerV22.VMUID).perfState.getAllPerfEventAttributesByKey().get(key));
    /**
     * Starts with no clusters; run replaces it only when the clusters file exists.
     */
    private @NonNull IClustersInfo clustersInfo = new XmlClustersInfo(new TIntObjectHashMap<>(), new TIntIntHashMap());

    /**
     * @param captureFolder the folder of the capture's data files
     * @param auxDirectory where the perf aux side files go
     */
    public APCPassOne(@NonNull File captureFolder, @NonNull File auxDirectory) {
        this.captureFolder = captureFolder;
        // Created here so every VM state shares one tracker; closing pass one closes it.
        this.auxDataBufferTracker = new PerfAuxDataBufferTracker(auxDirectory);
    }

    public void run() throws IOException {
        // listFiles returns null when the folder is not a directory or cannot be read, which is
        // reported as not found.
        final File[] files = captureFolder.listFiles((dir, name) -> DATA_FILE.matcher(name).matches());
        if (files == null) {
            throw new FileNotFoundException(captureFolder.getAbsolutePath());
        }
        // The names are zero-padded file indexes, so they sort in wire order.
        Arrays.sort(files);
        // Looks up the VM's consumer on each call, creating the VM state on first sight.
        final IGatorProtocolEventConsumer consumer = vmUID -> getVmState(vmUID).consumer;
        for (File file : files) {
            try (APCCaptureFileFrameStream frames = new APCCaptureFileFrameStream(
                    new APCFile(Integer.parseInt(file.getName()), file))) {
                // End of the last good frame, which is where the failing frame starts; used only
                // in error messages.
                long offset = 0;
                while (true) {
                    final APCFrame frame;
                    try {
                        frame = frames.nextFrame();
                    } catch (EOFException e) {
                        break;
                    } catch (ProtocolException e) {
                        // Rethrown with the same reason plus the file and offset, e.g. a failure
                        // after frames covering bytes 0 to 40 reports @40, with the original kept
                        // as cause.
                        throw new ProtocolException(e.reason, "Frame at " + file + "@" + offset + ": " + e.getMessage(), e);
                    }
                    offset = frame.address.offset + frame.address.length;
                    // The adapter decodes the frame and calls the consumer chosen by VM UID for
                    // each record it finds.
                    protocolAdapter.process(consumer, frame.address, frame.data);
                }
            }
        }
        // Read after all frames; without the file the empty clusters from the field stay.
        if (new File(captureFolder, GatorClusters.CLUSTERS_FILE).isFile()) {
            clustersInfo = new XmlClustersInfo(captureFolder);
        }
    }

    /**
     * Closes the perf aux side files.
     */
    @Override
    public void close() throws IOException {
        // Only the aux side files need closing here; run closes each frame stream as it finishes
        // its file.
        auxDataBufferTracker.close();
    }

    /**
     * The live map, not a copy; APCImport iterates it and hands it to pass two.
     */
    public @NonNull TLongObjectMap<APCPassOnePerVmState> getVmStates() {
        return vmStates;
    }

    public @NonNull IAPCFrameAddressIndex getFrameIndex() {
        // Exposes the tracker through its read-only interface once run has filled it.
        return frameIndex;
    }

    /**
     * @return the adapter that read the frames, for pass two; it knows the perf attributes
     */
    public @NonNull IAPCProtocolVersionPassAdapter getProtocolVersionPassAdapter() {
        return protocolAdapter;
    }

    /**
     * @return the end of the latest VM on the capture's time line
     */
    public long getDuration() {
        // No VMs gives 0; e.g. VM ends of 900 and 1200 give 1200.
        long duration = 0;
        for (APCPassOnePerVmState state : vmStates.valueCollection()) {
            duration = Math.max(duration, state.getVmEndTimestamp());
        }
        return duration;
    }

    public @NonNull ProcessingElementReferenceSet getProcessingElementReferenceSet() {
        return peReferenceSet;
    }

    /**
     * @return the CPU id and name of each core that the summary names
     */
    public @NonNull Map<@NonNull ProcessingElementReference, @NonNull ProcessingElementDescriptor> getProcessingElementProperties() {
        return peProperties;
    }

    public @NonNull IClustersInfo getClustersInfo() {
        return clustersInfo;
    }

    private @NonNull APCPassOnePerVmState getVmState(long vmUID) {
        // Creates and registers the state on first request, so callers never get null and repeated
        // calls return the same object.
        APCPassOnePerVmState state = vmStates.get(vmUID);
        if (state == null) {
            state = new APCPassOnePerVmState(vmUID);
            vmStates.put(vmUID, state);
        }
        return state;
    }

    /**
     * What pass one learned of one VM.
     */
    public final class APCPassOnePerVmState implements IVirtualMachineProperties {
        /**
         * Names this VM in every index call and external channel it creates.
         */
        private final long vmUID;
        /**
         * Shares the outer aux buffer tracker, so aux data of all VMs lands under one aux
         * directory.
         */
        private final @NonNull PerfProtocolStateTracker perfState;
        /**
         * Receives the monotonic start and SPE sync points, and maps this VM's raw clock values.
         */
        private final @NonNull APCTimestampMapper timestampMapper = new APCTimestampMapper();
        private final @NonNull KallsymsTracker kallsymsTracker = new KallsymsTracker();
        private final @NonNull ICookieTracker cookieTracker = new ICookieTracker() {
        };
        /**
         * The latest raw timestamp seen of each clock, Long.MIN_VALUE for none.
         */
        private final long[] latestTimestamps = new long[ClockSource.values().length];
        /**
         * A PassOneConsumer bound to this state; run hands it every record of this VM.
         */
        private final @NonNull IGatorPerVirtualMachineProtocolEventConsumer consumer;

        APCPassOnePerVmState(long vmUID) {
            this.vmUID = vmUID;
            // Must follow the vmUID assignment: as a field initializer it would run before the
            // constructor body and see 0.
            this.perfState = new PerfProtocolStateTracker(vmUID, auxDataBufferTracker);
            // Created after perfState, which the consumer's perf processor reads when it is
            // constructed.
            this.consumer = new PassOneConsumer();
            // Marks every clock as unseen so the first real timestamp wins the max in frameTime.
            Arrays.fill(latestTimestamps, Long.MIN_VALUE);
        }

        /**
         * @return true when the perf events follow tasks (inherited into their children) rather
         *         than CPUs
         */
        public boolean isApplicationTracingMode() {
            // True as soon as any attribute has INHERIT; a VM with no attributes yet reports
            // false.
            for (EventAttribute attribute : perfState.getAllPerfEventAttributesByKey().valueCollection()) {
                if (attribute.isFlagSet(EventAttribute.Flags.INHERIT)) {
                    return true;
                }
            }
            return false;
        }

        public @NonNull IPerfProtocolStateTracker getPerfProtocolStateTracker() {
            return perfState;
        }

        /**
         * Returns this state itself, which implements the properties interface.
         */
        public @NonNull IVirtualMachineProperties getVirtualMachineProperties() {
            return this;
        }

        @Override
        public long getVmEndTimestamp() {
            // Each clock's latest raw time is mapped and the largest kept; unseen clocks are
            // skipped, and a VM with no timed records ends at 0. E.g. raw latests that map to 700
            // and 950 give 950.
            long end = 0;
            for (ClockSource clockSource : ClockSource.values()) {
                final long latest = latestTimestamps[clockSource.ordinal()];
                if (latest != Long.MIN_VALUE) {
                    end = Math.max(end, timestampMapper.mapTimestamp(clockSource, latest));
                }
            }
            return end;
        }

        public @NonNull ICookieTracker getCookieTracker() {
            return cookieTracker;
        }

        public @NonNull KallsymsTracker getKallsymsTracker() {
            return kallsymsTracker;
        }

        public @NonNull ITimestampMapper getTimestampMapper() {
            return timestampMapper;
        }

        /**
         * Notes a time of a record of the frame; a perf frame's times are noted with the CPU.
         */
        private void frameTime(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                @Nullable Integer perfCpu) {
            // Every timed record of a frame is noted, so a frame with many records reports many
            // times to the index.
            final Timestamp time = new Timestamp(clockSource, timestamp);
            // Non-perf records go to frameTimestamp; perf records carry their CPU into
            // perfFrameTimestamp.
            if (perfCpu == null) {
                frameIndex.frameTimestamp(address, vmUID, time);
            } else {
                frameIndex.perfFrameTimestamp(address, vmUID, time, perfCpu.intValue());
            }
            // Keeps the raw maximum per clock for getVmEndTimestamp to map later; e.g. 80 then 50
            // leaves 80.
            latestTimestamps[clockSource.ordinal()] = Math.max(latestTimestamps[clockSource.ordinal()], timestamp);
        }

        /**
         * Fills the state and the frame index from the VM's records.
         */
        private final class PassOneConsumer implements IGatorPerVirtualMachineProtocolEventConsumer {
            /**
             * Decodes perf data buffers as little-endian against this VM's perf state, which the
             * attribute records below fill.
             */
            private final @NonNull PerfDataBufferPassProcessor perfProcessor = new PerfDataBufferPassProcessor(
                    ByteOrder.LITTLE_ENDIAN, perfState);
            /**
             * Receives each decoded perf record and notes its time.
             */
            private final @NonNull IPerfDataBufferEventConsumer<APCFrameAddress> perfTimes = new PerfRecordTimes();

            @Override
            public void counter(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    @Nullable Integer deviceNumber, @Nullable TaskId taskId, int key, long value) {
                // Only the time is kept in pass one; the counter's key and value are not stored.
                frameTime(address, clockSource, timestamp, null);
            }

            @Override
            public void threadProperties(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource,
                    long timestamp, @Nullable Integer deviceNumber, @NonNull TaskId taskId, @NonNull String comm,
                    @NonNull String image, @Nullable Long localClock) {
                // Thread names and images are not kept here; only the record's time reaches the
                // index and the VM end.
                frameTime(address, clockSource, timestamp, null);
            }

            @Override
            public void tracepointFormat(@NonNull TracepointFormat tracepointFormat) {
                // Kept in the VM's perf state, which pass two reaches through
                // getPerfProtocolStateTracker.
                perfState.addTracepointFormat(tracepointFormat);
            }

            @Override
            public void kAllSyms(@NonNull String kallsyms) {
                // Kernel symbol text accumulates in this VM's tracker; no frame time is noted
                // because the record carries none.
                kallsymsTracker.add(kallsyms);
            }

            @Override
            public void threadMaps(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    @NonNull TaskId taskId, @NonNull String maps) {
                // The maps text is dropped in pass one; its time still extends the VM's end.
                frameTime(address, clockSource, timestamp, null);
            }

            @Override
            public void idle(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    int cpu, boolean online) {
                // Idle and online changes count here only as a frame time.
                frameTime(address, clockSource, timestamp, null);
            }

            @Override
            public void addPerfEventAttributeByKey(int key, @NonNull EventAttribute attribute) {
                // Registers the attribute under its key; isApplicationTracingMode and the protocol
                // adapter's key lookup both read these.
                perfState.addPerfEventAttributeByKey(key, attribute);
            }

            @Override
            public void addPerfEventAttributeIdToKeyMapping(long id, int key) {
                // Maps a perf event id to its attribute key in this VM's perf state.
                perfState.addPerfEventAttributeIdToKeyMapping(id, key);
            }

            @Override
            public void externalClosed(int fd) {
            }

            @Override
            public void externalData(@NonNull APCFrameAddress address, int fd, int offset, byte @NonNull [] data) {
                // Records the chunk as a message on channel (this VM, fd) at offset within the
                // frame and data.length bytes long; only its place is stored, not the bytes.
                frameIndex.frameExternal(address, new ExternalProtocolMessageProperties(
                        new ExternalProtocolChannel(vmUID, fd), offset, data.length));
            }

            @Override
            public void metadata(@NonNull APCFrameAddress address, @NonNull String key, @NonNull String value) {
            }

            @Override
            public void perfAuxBuffer(@NonNull APCFrameAddress address, int cpu, long offset, byte @NonNull [] data)
                    throws IOException {
                // Writes the aux bytes at their buffer offset into the side file for this VM and
                // CPU.
                auxDataBufferTracker.getPerfAuxBufferWriter(vmUID, cpu).write(offset, data);
            }

            @Override
            public void perfDataBuffer(@NonNull APCFrameAddress address, int cpu, byte @NonNull [] data)
                    throws IOException {
                // Every record found calls back into perfTimes with this frame's address.
                perfProcessor.process(address, cpu, data, perfTimes);
            }

            @Override
            public void perfSpeSyncEvent(int cpu, long monotonicRaw, long vcount, long freq) {
                // SPE sync points per CPU go to the mapper so that SPE times can be mapped.
                timestampMapper.addSpeSyncPoint(cpu, monotonicRaw, vcount, freq);
            }

            @Override
            public void processingElementProperties(int core, int cpuid, @NonNull String name,
                    @Nullable Integer cluster) {
                // Keyed by this VM's CPU reference for the core; a repeated core replaces the
                // earlier descriptor.
                peProperties.put(peReferenceSet.get(DeviceType.CPU, vmUID, core), new ProcessingElementDescriptor(cpuid, name));
            }

            @Override
            public void captureProperties(long wallClock, long boot, long monotonic, boolean nosync,
                    @NonNull Map<@NonNull String, @NonNull String> attributes) {
                // Of the capture properties, only the monotonic value is used here.
                timestampMapper.setMonotonicStart(monotonic);
            }
        }

        /**
         * Notes the time of each record of a perf data buffer.
         */
        private final class PerfRecordTimes implements IPerfDataBufferEventConsumer<APCFrameAddress> {
            private void time(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    int deviceNumber) {
                // Boxes the device number so frameTime sends it to perfFrameTimestamp; every
                // record kind below just forwards here.
                frameTime(address, clockSource, timestamp, Integer.valueOf(deviceNumber));
            }

            @Override
            public void aux(APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    int deviceNumber, @Nullable Long attributeId, @Nullable TaskId taskId, long offset, long size,
                    long flags) {
                // AUX records give only their time; the aux bytes themselves arrive through
                // perfAuxBuffer.
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void comm(APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    int deviceNumber, @NonNull TaskId taskId, @NonNull String comm, boolean exec,
                    @Nullable Long sampleTimestampLocalClock) {
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void exit(APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    int deviceNumber, @NonNull TaskId taskId) {
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void fork(APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    int deviceNumber, @NonNull TaskId parentTaskId, @NonNull TaskId taskId) {
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void itraceStart(APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    int deviceNumber, @Nullable Long attributeId, @NonNull TaskId taskId) {
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void lost(APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    int deviceNumber, long id, long lost) {
                // Even records that report lost data carry a time and count toward the VM's end.
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void lostSamples(APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    int deviceNumber, long lost) {
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void mmap(APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    int deviceNumber, @NonNull TaskId taskId, long addr, long len, long pgOff,
                    @NonNull String filename, boolean data) {
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void other(APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    @NonNull EventHeader header, RecordBlob.@NonNull SampleId sampleId, int deviceNumber,
                    @NonNull ByteBuffer buffer) {
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void read(APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    int deviceNumber, @NonNull TaskId taskId, @NonNull ReadFormat readFormat) {
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void sample(APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    @NonNull EventHeader header, RecordBlob.@NonNull SampleRecord sampleRecord, int deviceNumber,
                    @Nullable ReadFormat readFormat, long @Nullable [] callchain, byte @Nullable [] raw,
                    boolean registersHostIs64bit, RecordBlob.IRecordBlobVisitor.@NonNull Abi registersAbi,
                    @Nullable RegisterValues registers) {
                // Samples, like every other record kind, give just a timestamp and CPU in pass
                // one.
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void simplePerfCallchain(APCFrameAddress address, @NonNull ClockSource clockSource,
                    long timestamp, int deviceNumber, @NonNull TaskId taskId, long chainType, long time,
                    long @NonNull [] ips, long @NonNull [] sps) {
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void simplePerfKAllSyms(APCFrameAddress address, @NonNull ClockSource clockSource,
                    long timestamp, int deviceNumber, @NonNull String kallsyms) {
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void swtch(APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    int deviceNumber, @Nullable Long attributeId, @Nullable TaskId taskId, boolean out) {
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void swtchCpuWide(APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    int deviceNumber, @Nullable Long attributeId, @Nullable TaskId sampleTaskId, boolean out,
                    @NonNull TaskId prevNextTaskId) {
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void throttle(APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    int deviceNumber, long time, long id, long streamId) {
                time(address, clockSource, timestamp, deviceNumber);
            }

            @Override
            public void unthrottle(APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
                    int deviceNumber, long time, long id, long streamId) {
                time(address, clockSource, timestamp, deviceNumber);
            }
        }
    }
}
