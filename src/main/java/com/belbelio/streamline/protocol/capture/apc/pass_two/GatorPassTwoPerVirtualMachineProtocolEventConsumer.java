/*
 * Runs pass two for one VM. Each timed record's timestamp is mapped through the VM's timestamp
 * mapper, and its device number becomes one of the VM's processing element references before it
 * goes to the pass-two output stream. Thread properties and maps are turned into rename, image and
 * mmap events, and counters are filtered through the static key mapper. Perf data buffers go to
 * the pass processor, which sends its records to the perf consumer supplied at construction. Every
 * other call is accepted and does nothing.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.ftrace.TracepointFormat;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorPerVirtualMachineProtocolEventConsumer;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.IPerfDataBufferEventConsumer;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.IPerfDataBufferPassProcessor;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.IPerfProtocolStateTracker;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.capture.apc.time.ITimestampMapper;
import com.belbelio.streamline.protocol.misc.TaskId;

import java.io.IOException;
import java.util.Map;
import java.util.function.IntFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Pass two of one VM's protocol events: maps each record's time onto the capture's time line and
 * hands it to the VM's pass-two stream; perf data buffers go through the perf pass processor.
 * What only pass one needs (perf attributes, formats, kallsyms, aux data, clocks, external data,
 * the summary) is ignored.
 */
public final class GatorPassTwoPerVirtualMachineProtocolEventConsumer
        implements IGatorPerVirtualMachineProtocolEventConsumer {
    /**
     * Combined with a device type and number, this selects the processing element references for
     * this VM.
     */
    private final long vmUID;
    private final @NonNull ProcessingElementReferenceSet peReferenceSet;
    /**
     * Turns the protocol's integer counter key into an analysis series key, or null when no series
     * exists.
     */
    private final @NonNull IntFunction<@Nullable ICounterSeriesKey> staticKeyMapper;
    private final @NonNull ITimestampMapper timestampMapper;
    private final @NonNull IPerfDataBufferPassProcessor perfDataBufferPassProcessor;
    /**
     * Handed to the pass processor with every buffer as the target of its decoded records.
     */
    private final @NonNull IPerfDataBufferEventConsumer<APCFrameAddress> perfDataBufferEventConsumer;
    private final @NonNull IGatorPassTwoEventStream output;

    /**
     * @param perfProtocolStateTracker the VM's perf state, already complete after pass one
     */
    public GatorPassTwoPerVirtualMachineProtocolEventConsumer(long vmUID,
            @NonNull ProcessingElementReferenceSet peReferenceSet,
            @NonNull IntFunction<@Nullable ICounterSeriesKey> staticKeyMapper, @NonNull ITimestampMapper timestampMapper,
            @NonNull IPerfProtocolStateTracker perfProtocolStateTracker,
            @NonNull IPerfDataBufferPassProcessor perfDataBufferPassProcessor,
            @NonNull IPerfDataBufferEventConsumer<APCFrameAddress> perfDataBufferEventConsumer,
            @NonNull IGatorPassTwoEventStream output) {
        this.vmUID = vmUID;
        this.peReferenceSet = peReferenceSet;
        this.staticKeyMapper = staticKeyMapper;
        this.timestampMapper = timestampMapper;
        this.perfDataBufferPassProcessor = perfDataBufferPassProcessor;
        this.perfDataBufferEventConsumer = perfDataBufferEventConsumer;
        this.output = output;
    }

    /**
     * A counter of a key that no counter series has is dropped.
     */
    @Override
    public void counter(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
            @Nullable Integer deviceNumber, @Nullable TaskId taskId, int key, long value) throws IOException {
        // Counters are looked up per call, so a key with no series costs only this lookup.
        final ICounterSeriesKey counterKey = staticKeyMapper.apply(key);
        if (counterKey != null) {
            // A counter with a device number goes to that CPU's reference; one without goes to the
            // system-wide reference numbered 0. The timestamp is mapped before output.
            output.counter(counterKey, timestampMapper.mapTimestamp(clockSource, timestamp),
                    (deviceNumber != null) ? peReferenceSet.get(DeviceType.CPU, vmUID, deviceNumber.intValue())
                            : peReferenceSet.get(DeviceType.SYSTEM_WIDE, vmUID, 0),
                    taskId, value);
        }
    }

    /**
     * The task takes the name, and its process the image (none for a kernel thread) as its executable.
     */
    @Override
    public void threadProperties(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
            @Nullable Integer deviceNumber, @NonNull TaskId taskId, @NonNull String comm, @NonNull String image,
            @Nullable Long localClock) throws IOException {
        // The rename and the image share one mapped time, so both land at the same point on the
        // time line.
        final long mappedTimestamp = timestampMapper.mapTimestamp(clockSource, timestamp);
        // The rename is always reported with exec false.
        output.threadRename(mappedTimestamp, taskId, comm, false);
        // An empty image sends no image event, so only the rename is emitted.
        if (!image.isEmpty()) {
            output.threadImage(mappedTimestamp, taskId, image);
        }
    }

    /**
     * Each file-backed line of the /proc/PID/maps text ("start-end perms offset dev inode path")
     * becomes a mapping of the task.
     */
    @Override
    public void threadMaps(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
            @NonNull TaskId taskId, @NonNull String maps) throws IOException {
        final long mappedTimestamp = timestampMapper.mapTimestamp(clockSource, timestamp);
        for (String line : maps.split("\n")) {
            // The limit of 6 keeps a path containing spaces in one field. Anonymous mappings have
            // only five fields and pseudo paths such as [stack] fail the slash test, so both are
            // skipped.
            final String[] fields = line.trim().split("\\s+", 6);
            if ((fields.length == 6) && fields[5].startsWith("/")) {
                // For "00400000-00452000 r-xp 00001000 08:02 173521 /usr/bin/x" the start is
                // 0x400000, the length is 0x52000, and the hex offset 0x1000 is passed on as
                // pgOff.
                final String[] range = fields[0].split("-");
                final long start = Long.parseUnsignedLong(range[0], 16);
                output.threadMMap(mappedTimestamp, taskId, Long.parseUnsignedLong(fields[2], 16), start,
                        Long.parseUnsignedLong(range[1], 16) - start, fields[5]);
            }
        }
    }

    @Override
    public void idle(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp, int cpu,
            boolean online) throws IOException {
        // The cpu number selects this VM's CPU reference for the idle or online state.
        output.idle(timestampMapper.mapTimestamp(clockSource, timestamp), peReferenceSet.get(DeviceType.CPU, vmUID, cpu),
                online);
    }

    @Override
    public void perfDataBuffer(@NonNull APCFrameAddress address, int cpu, byte @NonNull [] data) throws IOException {
        // This method sends nothing to the output directly; whatever the buffer yields reaches the
        // perf consumer through the processor.
        perfDataBufferPassProcessor.process(address, cpu, data, perfDataBufferEventConsumer);
    }

    /**
     * From here on, every call is a no-op in this pass.
     */
    @Override
    public void tracepointFormat(@NonNull TracepointFormat tracepointFormat) {
    }

    @Override
    public void kAllSyms(@NonNull String kallsyms) {
    }

    @Override
    public void addPerfEventAttributeByKey(int key, @NonNull EventAttribute attribute) {
    }

    @Override
    public void addPerfEventAttributeIdToKeyMapping(long id, int key) {
    }

    @Override
    public void externalClosed(int fd) {
    }

    @Override
    public void externalData(@NonNull APCFrameAddress address, int fd, int offset, byte @NonNull [] data) {
    }

    @Override
    public void metadata(@NonNull APCFrameAddress address, @NonNull String key, @NonNull String value) {
    }

    @Override
    public void perfAuxBuffer(@NonNull APCFrameAddress address, int cpu, long offset, byte @NonNull [] data) {
    }

    @Override
    public void perfSpeSyncEvent(int cpu, long monotonicRaw, long vcount, long freq) {
    }

    @Override
    public void processingElementProperties(int core, int cpuid, @NonNull String name, @Nullable Integer cluster) {
    }

    @Override
    public void captureProperties(long wallClock, long boot, long monotonic, boolean nosync,
            @NonNull Map<@NonNull String, @NonNull String> attributes) {
    }
}
