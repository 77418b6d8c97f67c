/*
 * Converts decoded perf ring-buffer records from one capture into analysis events, all written to
 * a single IGatorPassTwoEventStream. Each callback first maps its raw timestamp through the
 * ITimestampMapper, and device numbers become CPU ProcessingElementReferences of this VM. Samples
 * produce scheduler switches, backtraces, tracepoint events and counter values. Itrace-start and
 * switch records for SPE attributes are buffered per CPU so that later aux records can assign each
 * decoded SPE sample to the task running at that time. Mutable maps shared across callbacks hold
 * per-CPU switch history, open missing-data annotations and the last absolute counter values, so
 * records are expected in capture order and calls must not run concurrently.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.analysis.database.api.profiling.BacktraceSource;
import com.belbelio.streamline.analysis.database.api.profiling.IBacktraceSource;
import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.ftrace.TracepointFormat;
import com.belbelio.streamline.perf.records.EventAndPmuNames;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.perf.records.EventHeader;
import com.belbelio.streamline.perf.records.ReadFormat;
import com.belbelio.streamline.perf.records.RecordBlob;
import com.belbelio.streamline.perf.records.RegisterValues;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.pass_two.warnings.WarningsFactory;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorPerVirtualMachineProtocolEventConsumer.SchedulerSwitchReason;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.FTraceCommon;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.IPerfAuxDataBufferReader;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.IPerfDataBufferEventConsumer;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.IPerfProtocolState;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.PerfDataBufferPassProcessor;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.capture.apc.time.ITimestampMapper;
import com.belbelio.streamline.protocol.misc.TaskId;
import com.belbelio.streamline.spe.decoders.ISpeRecord;
import com.belbelio.streamline.spe.decoders.SpeDecodeException;
import com.belbelio.utils.ArrayUtils;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.IThrowingConsumer;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongLongMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongLongHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * This class is NOT thread-safe: do not use one Consumer multiple times in parallel!
 */
public class PerfDataBufferPassTwoEventConsumer implements IPerfDataBufferEventConsumer<@NonNull APCFrameAddress> {

    /**
     * Result of shouldGenerateFakeContextSwitch; sample() uses it to synthesize a scheduler switch
     * from an ordinary sample when the capture has no scheduler trace of its own.
     */
    public enum GenerateFakeContextSwitchResult {
        /**
         * Do not generate fake context switches
         */
        DO_NOT_GENERATE,
        /**
         * Generate a scheduler switch into the sample's task, if the task id is known
         */
        GENERATE_ENTRY,
        /**
         * Generate a scheduler switch to the idle task
         */
        GENERATE_EXIT,
    }

    /**
     * The Linux 'TASK_RUNNING' value
     */
    protected static final long TASK_RUNNING = 0;

    /**
     * Field and tracepoint names looked up in tracepoint formats; the TRACEPOINT_NAME constants
     * are also case labels in sample() and isCounterReadFromTracepointRawData, so they must stay
     * compile-time constant strings.
     */
    protected static final @NonNull String TRACEPOINT_FIELD__CPU_FREQUENCY__CPU_ID = "cpu_id";
    protected static final @NonNull String TRACEPOINT_FIELD__CPU_FREQUENCY__STATE = "state";
    protected static final @NonNull String TRACEPOINT_FIELD__SCHED_SWITCH__NEXT_PID = "next_pid";

    protected static final @NonNull String TRACEPOINT_FIELD__SCHED_SWITCH__PREV_PID = "prev_pid";
    protected static final @NonNull String TRACEPOINT_FIELD__SCHED_SWITCH__PREV_STATE = "prev_state";
    protected static final @NonNull String TRACEPOINT_NAME__CPU_FREQUENCY = "cpu_frequency";
    protected static final @NonNull String TRACEPOINT_NAME__CPU_IDLE = "cpu_idle";
    protected static final @NonNull String TRACEPOINT_NAME__SCHED_SWITCH = "sched_switch";
    /**
     * Text shown inside the missing-data annotation channel that aux() opens when SPE aux data is
     * lost for a thread.
     */
    private static final String SPE_AUX_DATA_MISSING_CHANNEL_TEXT = "Aux data missing";
    /**
     * Used as the channel title both when aux() pushes the annotation and when
     * endSpeMissingDataAnnotation pops it; the push and the pop must pass this same string.
     */
    private static final String SPE_AUX_DATA_MISSING_CHANNEL_TITLE =
            "Statistical Profiling" + "\n" + "Missing Data";
    /**
     * Marker text emitted for every aux record with a loss flag set, even while a missing-data
     * annotation for that thread is already open.
     */
    private static final String SPE_AUX_DATA_MISSING_DATA_LOSS_MARKER =
            "SPE Aux data missing." + "\n\n" +
                    "Sampling rate may be too high, data buffer too small, or capture output too slow.";
    /**
     * Marker text emitted whenever an aux record carries the collision flag.
     */
    private static final String SPE_COLLISION_MARKER =
            "SPE collision event." + "\n\n" + "Sampling rate may be too high.";

    /**
     * Decides per sample: a capture with scheduler trace support, or a sample without an
     * attribute, gets DO_NOT_GENERATE; a type 1, config 3 attribute with the FREQ flag clear and a
     * fixed period of 1 gets GENERATE_EXIT; every other attribute gets GENERATE_ENTRY. For
     * example, the same type 1, config 3 attribute with FREQ set fails the frequency test and
     * falls into GENERATE_ENTRY.
     */
    public static @NonNull GenerateFakeContextSwitchResult shouldGenerateFakeContextSwitch(
            @NonNull IPerfProtocolState perfAttributesState,
            @Nullable EventAttribute attribute) {

        final GenerateFakeContextSwitchResult result;
        if (perfAttributesState.isSupportsSchedulerTrace() || attribute == null) {

            result = GenerateFakeContextSwitchResult.DO_NOT_GENERATE;
        } else if ((attribute.getType() == 1) &&
                (attribute.getConfig() == 3) &&
                !attribute.isFlagSet(EventAttribute.Flags.FREQ) && attribute.getSampleFreqOrPeriod() == 1) {

            result = GenerateFakeContextSwitchResult.GENERATE_EXIT;
        } else {
            result = GenerateFakeContextSwitchResult.GENERATE_ENTRY;
        }
        return result;
    }

    /**
     * Filters out unknown values (zero) and addresses within the last page of the address space,
     * and inserts the link register as caller where appropriate.
     */
    protected static long @Nullable [] cleanupCallChain(long @Nullable [] callchain, @Nullable Long ip,
            RecordBlob.IRecordBlobVisitor.@NonNull Abi registersAbi, long registersLr, long registersPc) {

        // A null callchain goes straight to the instruction-pointer fallback below, and so does a
        // chain whose entries are all filtered out.
        if (callchain != null) {
            final TLongList cleanCallchain =
                    new TLongArrayList(callchain.length + 1);
            for (final long entry : callchain) {
                // Keeps entries that are nonzero and compare unsigned at or below -4095, so the
                // top 4094 values of the unsigned range are dropped: -1 is removed while -4095
                // itself is kept.
                if ((entry != 0) && (Long.compareUnsigned(entry, -4095) <= 0)) {
                    cleanCallchain.add(entry);
                }
            }
            if (!cleanCallchain.isEmpty()) {

                // If index 1 already equals LR, the chain already contains the caller, and
                // inserting LR again would duplicate that frame.
                final boolean lrIsInsertedAlready = (cleanCallchain.size() > 1) &&
                        (cleanCallchain.get(1) == registersLr);

                // LR is inserted only when the leaf is exactly the sampled PC and the registers
                // come from a real ABI; in every other case lrToInsert stays 0.
                final boolean leafIsPc = cleanCallchain.get(0) == registersPc;
                final long lrToInsert = (leafIsPc && (registersAbi != RecordBlob.IRecordBlobVisitor.Abi.NONE) &&
                        !lrIsInsertedAlready) ? registersLr : 0;
                // Example: chain {0x1000, 0, 0x2000} with PC 0x1000, LR 0x1500 and ABI_64 cleans
                // to {0x1000, 0x2000}; index 1 differs from LR, so the result is {0x1000, 0x1500,
                // 0x2000}. With no LR to insert, a 0 is still placed at index 1 when the chain has
                // two or more entries, and a single-entry chain is returned unchanged.
                if ((lrToInsert != 0) || (cleanCallchain.size() > 1)) {
                    cleanCallchain.insert(1, lrToInsert);
                }

                return cleanCallchain.toArray();
            }
        }

        // Fall back to the sampled instruction pointer
        if ((ip != null) && (ip != 0)) {
            // Without a usable chain, the result is a one-entry chain holding the sample's IP; a
            // null or zero IP yields null, and sample() then emits no backtrace.
            return new long[] {ip};
        }

        return null;
    }

    /**
     * A switch-out reports the idle task (pid null, tid 0). A switch-in keeps the pid and the tid,
     * and uses getPidOrTid() as the tid only when the record's tid is 0.
     */
    protected static @NonNull TaskId mapSwitchTaskId(final boolean out, final @NonNull TaskId taskId) {

        final int tidToUse = out ? 0 : ((taskId.tid != 0) ? taskId.tid : taskId.getPidOrTid());
        final @Nullable Integer pidToUse = out ? null : taskId.pid;
        return new TaskId(pidToUse, tidToUse);
    }

    /**
     * Returns {LR, PC} in the layout that matches the register ABI, or null when registers are
     * missing or either value is absent or zero. sample() reads index 0 as LR and index 1 as PC.
     * With ABI NONE, the host width alone chooses the layout.
     */
    private static long @Nullable [] extractAbiRegisters(final boolean registersHostIs64bit,
            RecordBlob.IRecordBlobVisitor.@NonNull Abi registersAbi, @Nullable RegisterValues registers) {
        if (registers == null) {
            return null;
        }
        switch (registersAbi) {
            case ABI_32:
                return extractRegisters32(registers, registersHostIs64bit);
            case ABI_64:
                assert registersHostIs64bit;
                return extractRegisters64(registers);
            case NONE:
                if (registersHostIs64bit) {
                    return extractRegisters64(registers);
                } else {
                    return extractRegisters32(registers, false);
                }
            default:
                throw new AssertionError(registersAbi);
        }
    }

    /**
     * A 32-bit task sampled on a 64-bit host can carry its registers under both numbering schemes.
     * The AArch64 pair is preferred when both of its values are nonzero, and the asserts check
     * that the 32-bit copies agree, allowing the 32-bit PC slot to be 0.
     */
    private static long @Nullable [] extractRegisters32(final @NonNull RegisterValues registers,
            final boolean registersHostIs64bit) {
        // ARM r14 (LR) and r15 (PC)
        final int posLr32 = ArrayUtils.indexOf(registers.registerNumbers, 14);
        final int posPc32 = ArrayUtils.indexOf(registers.registerNumbers, 15);
        if (registersHostIs64bit) {
            // AArch64 x30 (LR) and PC
            final int posLr64 = ArrayUtils.indexOf(registers.registerNumbers, 30);
            final int posPc64 = ArrayUtils.indexOf(registers.registerNumbers, 32);
            if ((posLr64 >= 0) && (posPc64 >= 0)) {
                final long lr = registers.registerValues[posLr64];
                final long pc = registers.registerValues[posPc64];
                if ((lr != 0) && (pc != 0)) {
                    assert (posLr32 >= 0) && (posPc32 >= 0);
                    assert registers.registerValues[posLr32] == registers.registerValues[posLr64];
                    assert (registers.registerValues[posPc32] == 0) ||
                            (registers.registerValues[posPc32] == registers.registerValues[posPc64]);
                    return new long[] {lr, pc};
                }
            }
        }
        // Falls back to r14/r15; on a 32-bit host this is the only path taken.
        if ((posLr32 >= 0) && (posPc32 >= 0)) {
            final long lr = registers.registerValues[posLr32];
            final long pc = registers.registerValues[posPc32];
            if ((lr != 0) && (pc != 0)) {
                return new long[] {lr, pc};
            }
        }
        return null;
    }

    /**
     * Null unless both x30 and the PC are present and nonzero.
     */
    private static long @Nullable [] extractRegisters64(final @NonNull RegisterValues registers) {
        // AArch64 x30 (LR) and PC
        final int posLr = ArrayUtils.indexOf(registers.registerNumbers, 30);
        final int posPc = ArrayUtils.indexOf(registers.registerNumbers, 32);
        if ((posLr >= 0) && (posPc >= 0)) {
            final long lr = registers.registerValues[posLr];
            final long pc = registers.registerValues[posPc];
            if ((lr != 0) && (pc != 0)) {
                return new long[] {lr, pc};
            }
        }
        return null;
    }

    /**
     * Shared by both CPU-wide switch streams, each passing its own per-device map. A switch-out
     * stores the incoming task for the CPU and reports the idle task. A switch-in reports the
     * sample's task if known, otherwise the task stored at the last switch-out, otherwise the idle
     * task. Example: a switch-out on CPU 2 with next task 57, followed by a switch-in without a
     * sample task, reports 57. Entries are only overwritten here, so a stored task remains
     * available for later switch-ins.
     */
    private static void swtchCpuWide_common(final int deviceNumber, final @Nullable TaskId sampleTaskId,
            final boolean out, final @NonNull TaskId prevNextTaskId,
            final @NonNull TIntObjectMap<TaskId> switchOutNextTaskId,
            @NonNull IThrowingConsumer<@NonNull TaskId, IOException> mappedTaskIdConsumer) throws IOException {

        final @NonNull TaskId mappedTaskId;
        if (out) {

            // During "switch-out" the incoming task is known:
            // just remember it.
            switchOutNextTaskId.put(deviceNumber, prevNextTaskId);

            // Report no task is running when scheduled out
            mappedTaskId = new TaskId(null, 0);

        } else {

            // During "switch-in", prefer the task id from the sample, otherwise use the
            // incoming task remembered at the previous switch-out
            final TaskId lastSwitchOutsNextTaskId = switchOutNextTaskId.get(deviceNumber);

            if (sampleTaskId != null) {
                assert (lastSwitchOutsNextTaskId == null) || (lastSwitchOutsNextTaskId.tid == sampleTaskId.tid);

                mappedTaskId = sampleTaskId;
            } else {

                if (lastSwitchOutsNextTaskId != null) {
                    mappedTaskId = lastSwitchOutsNextTaskId;
                } else {

                    assert false;

                    mappedTaskId = new TaskId(null, 0);
                }
            }
        }

        // The consumer runs exactly once per call, on every path, after any map update.
        mappedTaskIdConsumer.accept(mappedTaskId);
    }

    private final @NonNull FTraceCommon commonFtraceProcessing;
    private final boolean allowArbitraryEbsBacktraceSources;
    private final boolean allowSchedSwitchTracepoints;
    /**
     * Per CPU, the mapped timestamps of task switches seen for SPE attributes, each mapped to the
     * task running from that time on. trackAuxTaskSwitch fills it, and aux() trims entries once
     * decoded samples have moved past them. -1 is the no-entry key.
     */
    private final @NonNull TIntObjectMap<TLongObjectMap<TaskId>> auxTraceTaskTrace = new TIntObjectHashMap<>(10, 0.5f, -1);
    /**
     * Cache of arbitrary EBS backtrace sources keyed by event type and config, filled lazily by
     * determineBacktraceSource.
     */
    private final @NonNull Map<EventAndPmuNames.@NonNull TypeAndConfig, @NonNull IBacktraceSource> backtraceSources = new HashMap<>();
    private final @NonNull IntFunction<@Nullable ICounterSeriesKey> counterSeriesKeyMapper;
    /**
     * Last absolute value read for each attribute id; processReadFormat uses it to turn cumulative
     * reads into per-read deltas.
     */
    private final @NonNull TLongLongMap counterValueTracker;
    private final @NonNull IntFunction<@Nullable ICounterSeriesKey> cpuFrequencyTracepointKeyProvider;
    /**
     * Track which CPU have already received a switch-"in"
     * (necessary if only context-switch-events are collected).
     */
    private final @NonNull TIntSet cpuNumbersForWhichInitialSwitchWasSent = new TIntHashSet(10, 0.5f, -1);
    private final boolean ignoreAux;
    /**
     * Identifies SPE counter keys. aux() and itraceStart act only on SPE attributes, and the
     * switch handlers use it to choose between SPE history and scheduler output.
     */
    private final @NonNull IntPredicate isSpeKey;
    private final @NonNull IMaliUserspaceSoftwareCounters maliUserspaceSoftwareCounters;
    private final @NonNull IKernelTracepointProcessor kernelTracepointProcessor;
    private final @NonNull IGatorPassTwoEventStream output;
    private final @NonNull IPerfProtocolState perfAttributesState;
    private final @NonNull ProcessingElementReferenceSet processingElements;
    private final @NonNull ISpeDecoder speDecoder;
    /**
     * Per CPU, the tids that currently have an open missing-data annotation; aux() adds entries
     * and endSpeMissingDataAnnotation removes them.
     */
    private final @NonNull TIntObjectMap<TIntSet> speLostDataMarkers = new TIntObjectHashMap<>(10, 0.5f, -1);
    /**
     * Incoming task of the last CPU-wide switch-out for each CPU. Scheduler and SPE switch records
     * use separate maps, so one stream never fills in the other's switch-ins.
     */
    private final @NonNull TIntObjectMap<TaskId> switchOutNextTaskIdScheduler = new TIntObjectHashMap<>();
    private final @NonNull TIntObjectMap<TaskId> switchOutNextTaskIdSpe = new TIntObjectHashMap<>();
    private final @NonNull ITimestampMapper timestampMapper;
    private final @NonNull Function<@NonNull String, @Nullable ICounterSeriesKey> tracepointCounterMapper;
    /**
     * VM identifier used for every processing element this consumer looks up.
     */
    private final long vmUID;

    /**
     * Only stores its collaborators and derives two values; nothing is read or emitted until the
     * record callbacks are called.
     */
    public PerfDataBufferPassTwoEventConsumer(final long vmUID, final boolean appTracingMode,
            final @NonNull IPerfProtocolState perfAttributesState,
            final @NonNull ITimestampMapper timestampMapper,
            final @NonNull ProcessingElementReferenceSet processingElements,
            final @NonNull IntFunction<@Nullable ICounterSeriesKey> counterSeriesKeyMapper,
            final @NonNull IntFunction<@Nullable ICounterSeriesKey> cpuFrequencyTracepointKeyProvider,
            final @NonNull Function<@NonNull String, @Nullable ICounterSeriesKey> tracepointCounterMapper,
            final @NonNull IMaliUserspaceSoftwareCounters maliUserspaceSoftwareCounters,
            final @NonNull IKernelTracepointProcessor kernelTracepointProcessor,
            final @NonNull IntPredicate isSpeKey,
            final @NonNull ISpeDecoder speDecoder,
            final boolean ignoreAux,
            final boolean allowArbitraryEbsBacktraceSources,
            final @NonNull IGatorPassTwoEventStream output) {

        this.vmUID = vmUID;

        this.timestampMapper = timestampMapper;

        this.perfAttributesState = perfAttributesState;
        this.processingElements = processingElements;
        this.counterSeriesKeyMapper = counterSeriesKeyMapper;
        this.cpuFrequencyTracepointKeyProvider = cpuFrequencyTracepointKeyProvider;
        this.tracepointCounterMapper = tracepointCounterMapper;

        this.maliUserspaceSoftwareCounters = maliUserspaceSoftwareCounters;
        this.kernelTracepointProcessor = kernelTracepointProcessor;

        this.ignoreAux = ignoreAux;
        this.allowArbitraryEbsBacktraceSources = allowArbitraryEbsBacktraceSources;
        this.isSpeKey = isSpeKey;
        this.speDecoder = speDecoder;

        this.output = output;

        this.commonFtraceProcessing = new FTraceCommon(vmUID, processingElements, output);
        // Sched_switch tracepoints produce scheduler switches unless app tracing mode is on and
        // perf context-switch events are present. In that case only swtch and swtchCpuWide report
        // switches, so the two sources never both emit them.
        this.allowSchedSwitchTracepoints = !appTracingMode || !perfAttributesState.hasContextSwitchEvents();

        // Initial capacity 10 and load factor 0.5, with 0 as both the no-entry key and the
        // no-entry value. The no-entry value of 0 makes the first delta for an id equal its full
        // absolute value.
        this.counterValueTracker = new TLongLongHashMap(10, 0.5f, 0, 0);
    }

    /**
     * Decodes one SPE aux chunk and assigns each decoded sample to a task using the CPU's recorded
     * switch timestamps. It throws IOException if the attribute id is unknown or if no
     * itrace-start or switch has been recorded for the CPU. Loss and collision annotations are
     * emitted before decoding, and zero-size records stop right after them.
     */
    @Override
    public void aux(@NonNull APCFrameAddress userData, @NonNull ClockSource clockSource, long timestamp,
            int deviceNumber, @Nullable Long attributeId, @Nullable TaskId taskId, long offset, long size, long flags)
            throws IOException {

        if (ignoreAux) {
            return;
        }

        final Integer possibleKey = perfAttributesState.getKeyByAttributeId(attributeId);
        if (possibleKey == null) {
            throw new IOException("No attribute received for id: " + attributeId);
        }
        final int key = possibleKey;
        if (!isSpeKey.test(key)) {
            // ignore non-SPE stuff
            return;
        }

        final TLongObjectMap<TaskId> contextSwitchTimestampToIncomingTaskId = auxTraceTaskTrace.get(deviceNumber);
        if ((contextSwitchTimestampToIncomingTaskId == null) || contextSwitchTimestampToIncomingTaskId.isEmpty()) {

            throw new IOException("PERF_RECORD_ITRACE_START missing for deviceNumber: " +
                    deviceNumber + ", attribute: " + attributeId);
        }
        final long recordTimestamp = timestampMapper.mapTimestamp(clockSource, timestamp);
        if (taskId != null) {
            // The record's own task becomes a switch entry at the record timestamp, so samples
            // clamped to the end of the window are assigned to that task.
            contextSwitchTimestampToIncomingTaskId.put(recordTimestamp, taskId);
        }
        final long[] contextSwitchTimestamps = contextSwitchTimestampToIncomingTaskId.keys();
        // Keys come from a hash map in no particular order, so they must be sorted. The earliest
        // key marks the start of the window this record covers and supplies the initial task.
        Arrays.sort(contextSwitchTimestamps);
        final long recordStartTimestamp = contextSwitchTimestamps[0];
        final @NonNull TaskId taskIdToUse = NullChecking.neverNull(contextSwitchTimestampToIncomingTaskId.get(recordStartTimestamp));

        // A window that starts after the record itself cannot be attributed, so processing stops
        // with an IOException instead of emitting samples.
        if (ITimestampMapper.compare(recordStartTimestamp, recordTimestamp) > 0) {
            throw new IOException("PERF_RECORD_ITRACE_START is out of order with respect to PERF_RECORD_AUX " +
                    "for deviceNumber: " + deviceNumber + ", attribute: " + attributeId);
        }

        // Threads on this device that currently have an open "missing data" annotation
        TIntSet dataMarkers = speLostDataMarkers.get(deviceNumber);
        // Tells whether the window's initial thread already has a missing-data annotation open on
        // this CPU, which decides whether to push a new one or pop the existing one.
        boolean isMarkedDataLost = (dataMarkers != null) && dataMarkers.contains(taskIdToUse.tid);

        // Truncated, overwrite or partial aux data
        if ((flags & 7L) != 0) {

            output.annotationMarker(recordTimestamp, taskIdToUse, AnnotationColour.WARNING_COLOUR,
                    SPE_AUX_DATA_MISSING_DATA_LOSS_MARKER);

            // Only the first lossy record for a thread opens the annotation. Later lossy records
            // add markers only, until a record without loss flags pops the annotation.
            if (!isMarkedDataLost) {

                if (dataMarkers == null) {
                    dataMarkers = new TIntHashSet(10, 0.5f, -1);
                    speLostDataMarkers.put(deviceNumber, dataMarkers);
                }

                dataMarkers.add(taskIdToUse.tid);

                // Zero-size records push the annotation at the window start; records with data
                // push it at the record timestamp.
                output.annotationTextPush(size == 0 ? recordStartTimestamp : recordTimestamp,
                        taskIdToUse, SPE_AUX_DATA_MISSING_CHANNEL_TITLE, AnnotationColour.WARNING_COLOUR,
                        SPE_AUX_DATA_MISSING_CHANNEL_TEXT);
            }
        } else if (isMarkedDataLost) {

            assert dataMarkers != null;
            // The pop uses the window start when the record carries data and the record timestamp
            // when it is empty, which is the reverse of the push choice.
            final long markerTimestamp = (size != 0) ? recordStartTimestamp : recordTimestamp;

            endSpeMissingDataAnnotation(markerTimestamp, taskIdToUse, dataMarkers);
        }

        // Collision
        if ((flags & 8L) != 0) {

            output.annotationMarker(recordTimestamp, taskIdToUse, AnnotationColour.ALT_WARNING_COLOUR,
                    SPE_COLLISION_MARKER);
        }

        // A record without data has nothing to decode. Its switch entries stay in the map and
        // extend the next record's window.
        if (size == 0) {
            return;
        }

        final @NonNull ProcessingElementReference peReference = mapCpuReference(deviceNumber);

        // The reader returns the requested slice of this CPU's aux buffer. Try-with-resources
        // closes the stream, and a null stream only produces a warning.
        final @NonNull IPerfAuxDataBufferReader reader = perfAttributesState.getPerfAuxBufferReader(deviceNumber);
        try (final InputStream data = reader.read(offset, size)) {
            if (data != null) {
                try {
                    // A one-element array lets the anonymous consumer report the index of the last
                    // switch it applied. After decoding, aux() uses that index to trim consumed
                    // entries.
                    final int[] currentProcessIndexRef = new int[] {0};
                    speDecoder.decode(new BufferedInputStream(data), new IThrowingConsumer<@NonNull ISpeRecord, IOException>() {

                        private @NonNull TaskId currentTaskId = taskIdToUse;
                        // Index 0 holds the initial task
                        private int nextProcessIndex = 1;
                        // Index 0 is the window start and is already applied through
                        // currentTaskId, so the first pending switch is index 1, or none if the
                        // window has a single entry.
                        private long nextSwitchInTimestamp = (nextProcessIndex < contextSwitchTimestamps.length) ?
                                contextSwitchTimestamps[nextProcessIndex] : Long.MAX_VALUE;

                        @Override
                        public void accept(@NonNull ISpeRecord record) throws IOException {

                            final @Nullable Long pc = record.getPc();
                            final @Nullable Long cntvctEl0Timestamp = record.getTimestamp();
                            if ((pc == null) || (cntvctEl0Timestamp == null)) {
                                // Records without PC or timestamp are skipped
                            } else {

                                final ISpeRecord.@Nullable OperationType opType = record.getOperationType();
                                // The SPE counter value is mapped to capture time and then clamped
                                // into the range from recordStartTimestamp to recordTimestamp.
                                // With a window of 100 to 250, a sample mapped to 260 becomes 250
                                // and one mapped to 90 becomes 100.
                                final long mappedSpeTimestamp = timestampMapper.mapSpeClock(deviceNumber, cntvctEl0Timestamp);
                                // Clamp the SPE timestamp to the time range covered by this aux record
                                final long mappedTimestamp =
                                        Math.max(Math.min(recordTimestamp, mappedSpeTimestamp), recordStartTimestamp);

                                // Applies every pending switch at or before the sample time, in
                                // timestamp order. Example: with switches at 100, 150 and 200, a
                                // sample at 170 moves to the task from 150 and sets the index ref
                                // to 1; a later sample at 250 moves on to the task from 200 and
                                // sets it to 2.
                                while ((mappedTimestamp >= nextSwitchInTimestamp) &&
                                       (nextProcessIndex < contextSwitchTimestamps.length)
                                ) {

                                    final TaskId nextTaskId = contextSwitchTimestampToIncomingTaskId.get(nextSwitchInTimestamp);
                                    if (nextTaskId != null) {
                                        currentTaskId = nextTaskId;
                                        currentProcessIndexRef[0] = nextProcessIndex;
                                    }

                                    nextProcessIndex++;
                                    if (nextProcessIndex < contextSwitchTimestamps.length) {
                                        nextSwitchInTimestamp = contextSwitchTimestamps[nextProcessIndex];
                                    } else {
                                        // No further task switches known
                                        nextSwitchInTimestamp = Long.MAX_VALUE;
                                    }
                                }

                                // A record without an operation type is reported with a null class
                                // and subclass 0.
                                output.speSample(key, mappedTimestamp, peReference, currentTaskId, pc,
                                        ((opType != null) ? opType.clazz : null),
                                        ((opType != null) ? opType.subclazz : (byte) 0), record.getEvents(),
                                        record.getDataSources(),
                                        record.getCounterMap());
                            }
                        }
                    });

                    // Removes entries before the last applied switch. The switch in effect at the
                    // last sample therefore stays and becomes the next record's window start. In
                    // the example, 100 and 150 are removed and 200 remains. If no switch was
                    // applied, nothing is removed.
                    for (int i = 0; i < currentProcessIndexRef[0]; ++i) {

                        // Remove all process-id switches that were already reported
                        contextSwitchTimestampToIncomingTaskId.remove(contextSwitchTimestamps[i]);
                    }

                } catch (SpeDecodeException e) {
                    // Decoder failures are wrapped, so callers only ever see IOException from this
                    // method.
                    throw new IOException("Error decoding SPE data", e);
                }
            } else {
                // An aux slice with no data is reported as a warning, and the record is otherwise
                // dropped.
                CommonPlugin.warning(String.format("No data in aux buffer for deviceNumber: " +
                        deviceNumber + "(" + size + "@" + offset + ")"));
            }
        }
    }

    /**
     * Emits a thread rename at the mapped time and passes the exec flag through unchanged.
     */
    @Override
    public void comm(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
            int deviceNumber, @NonNull TaskId taskId, @NonNull String comm, boolean exec,
            @Nullable Long sampleTimestampLocalClock) throws IOException {

        final long mappedTimestamp = timestampMapper.mapTimestamp(clockSource, timestamp);

        output.threadRename(mappedTimestamp, taskId, comm, exec);
    }

    @Override
    public void exit(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
            int deviceNumber, @NonNull TaskId taskId) throws IOException {

        final long mappedTimestamp = timestampMapper.mapTimestamp(clockSource, timestamp);

        // Before the exit is reported, any missing-data annotation still open for this tid is
        // popped on every CPU at the exit time, so no annotation stays open after the thread ends.
        for (final TIntSet tidSet : speLostDataMarkers.valueCollection()) {
            if (tidSet.contains(taskId.tid)) {
                endSpeMissingDataAnnotation(mappedTimestamp, taskId, tidSet);
            }
        }

        output.threadExit(mappedTimestamp, taskId);
    }

    @Override
    public void fork(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
            int deviceNumber, @NonNull TaskId parentTaskId, @NonNull TaskId taskId) throws IOException {

        final long mappedTimestamp = timestampMapper.mapTimestamp(clockSource, timestamp);

        output.threadFork(mappedTimestamp, parentTaskId, taskId);
    }

    /**
     * Records the start of aux tracing for an SPE attribute as a switch entry for the CPU; aux()
     * rejects records for a CPU that has no entry yet. Non-SPE attributes are ignored, and so is
     * everything when ignoreAux is set.
     */
    @Override
    public void itraceStart(@NonNull APCFrameAddress userData, @NonNull ClockSource clockSource, long timestamp,
            int deviceNumber, @Nullable Long attributeId, @NonNull TaskId taskId) throws IOException {

        if (!ignoreAux && isSpeAttribute(attributeId)) {

            final long mappedTimestamp = timestampMapper.mapTimestamp(clockSource, timestamp);

            trackAuxTaskSwitch(mappedTimestamp, deviceNumber, taskId);
        }
    }

    @Override
    public void lost(@NonNull APCFrameAddress userData, @NonNull ClockSource clockSource, long timestamp,
            int deviceNumber, long id, long lost) throws IOException {

        final long mappedTimestamp = timestampMapper.mapTimestamp(clockSource, timestamp);

        // A lost-records event becomes a lost-data warning on task 0; when the timestamp maps to a
        // negative value, nothing is emitted.
        if (mappedTimestamp >= 0) {
            output.warning(mappedTimestamp, new TaskId(0), WarningsFactory.lostData());
        }
    }

    @Override
    public void lostSamples(@NonNull APCFrameAddress userData, @NonNull ClockSource clockSource, long timestamp,
            int deviceNumber, long lost) throws IOException {
    }

    @Override
    public void mmap(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
            int deviceNumber, @NonNull TaskId taskId, long addr, long len, long pgOff,
            @NonNull String filename, boolean data) throws IOException {

        // Only track non-data mappings that are not anonymous
        if (!data && !"//anon".equals(filename)) {

            final long mappedTimestamp = timestampMapper.mapTimestamp(clockSource, timestamp);
            output.threadMMap(mappedTimestamp, taskId, pgOff, addr, len, filename);
        }
    }

    @Override
    public void other(@NonNull APCFrameAddress userData, @NonNull ClockSource clockSource, long timestamp,
            @NonNull EventHeader header, RecordBlob.@NonNull SampleId sampleId, int deviceNumber,
            @NonNull ByteBuffer buffer) throws IOException {
    }

    /**
     * Standalone read records produce no counters; only the ReadFormat attached to a sample is
     * processed, by processReadFormat.
     */
    @Override
    public void read(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
            int deviceNumber, @NonNull TaskId taskId, @NonNull ReadFormat readFormat) throws IOException {
    }

    /**
     * Handles one sample in a fixed order: initial and synthesized scheduler switches, then the
     * backtrace, then tracepoint handling, then counters from the ReadFormat or the sample period.
     * The tracepoint step can set periodBasedCounterKey, which the period step then prefers over
     * the attribute's own counter key.
     */
    @Override
    public void sample(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
            @NonNull EventHeader header, RecordBlob.@NonNull SampleRecord sampleRecord, int deviceNumber,
            @Nullable ReadFormat readFormat,
            long @Nullable [] callchain,
            byte @Nullable [] raw,
            boolean registersHostIs64bit, RecordBlob.IRecordBlobVisitor.Abi registersAbi,
            RegisterValues registers) throws IOException {
        // The attribute is used directly by the fake-switch decision and the tracepoint checks, so
        // every sample must carry one.
        @NonNull
        final EventAttribute attribute = sampleRecord.getEventAttribute();
        final long mappedTimestamp = timestampMapper.mapTimestamp(clockSource, timestamp);
        final @Nullable Integer pid = sampleRecord.pid;
        final @Nullable Integer tid = sampleRecord.tid;
        // Pid and tid come together or not at all. A sample without them can leave taskId null,
        // and then the initial switch and the GENERATE_ENTRY switch are both skipped.
        assert (((pid == null) && (tid == null)) || ((pid != null) && (tid != null)));

        final @Nullable TaskId taskId = PerfDataBufferPassProcessor.makeTaskId(pid, tid);

        final @NonNull ProcessingElementReference peReference = mapCpuReference(deviceNumber);

        ICounterSeriesKey periodBasedCounterKey = null;

        // The first sample with a task on each CPU reports that task as switched in; later samples
        // on the same CPU skip this step.
        initialSwitch(mappedTimestamp, peReference, taskId);

        final GenerateFakeContextSwitchResult fakeContextSwitch = shouldGenerateFakeContextSwitch(perfAttributesState, attribute);
        switch (fakeContextSwitch) {
            case DO_NOT_GENERATE:
                break;
            case GENERATE_ENTRY:
                if (taskId != null) {
                    output.schedSwitch(mappedTimestamp, peReference, taskId, SchedulerSwitchReason.SCHEDULED);
                }
                break;
            case GENERATE_EXIT:
                // The exit switch always reports the idle task, whatever task the sample carries.
                output.schedSwitch(mappedTimestamp, peReference, new TaskId(null, 0),
                        SchedulerSwitchReason.SCHEDULED);
                break;
            default:
                throw new AssertionError(fakeContextSwitch);
        }


        // LR and PC from the registers feed cleanupCallChain. When they are unavailable, 0 is
        // passed for both; since zero entries are filtered out, the leaf never equals a PC of 0,
        // so no LR is inserted.
        final long[] registerForStack = extractAbiRegisters(registersHostIs64bit, registersAbi, registers);
        // clean up the callchain and add "caller" information
        final long[] actualCallchain = cleanupCallChain(callchain, sampleRecord.ip, registersAbi,
                (registerForStack != null) ? registerForStack[0] : 0, (registerForStack != null) ? registerForStack[1] : 0);

        if ((actualCallchain != null) && (actualCallchain.length > 0)) {

            // A non-empty chain is expected to come with a task id, because the backtrace is
            // attributed to that task.
            assert taskId != null;

            final @NonNull IBacktraceSource backtraceSource = determineBacktraceSource(sampleRecord);
            output.absoluteBacktrace(mappedTimestamp, backtraceSource, peReference, taskId, actualCallchain);
        }

        // Labelled block: break tracepoint skips the Mali, kernel and generic counter handling for
        // sched_switch, cpu_idle and cpu_frequency.
        tracepoint:
        {
            final @Nullable TracepointFormat tracepointFormat;
            // Handles only tracepoint samples (type 2) whose format is known. The assignment
            // inside the condition leaves tracepointFormat set only in this branch.
            if ((attribute.getType() == 2) &&
                ((tracepointFormat = perfAttributesState.getTracepointFormat(attribute.getConfig())) != null)) {

                final String tracepointName = tracepointFormat.getName();
                if (raw != null) {

                    // Every tracepoint with raw data is forwarded as an event first, before any
                    // specialised handling.
                    output.tracepointEvent(mappedTimestamp, taskId, tracepointFormat, raw);

                    switch (tracepointName) {
                        case TRACEPOINT_NAME__SCHED_SWITCH: {

                            if (allowSchedSwitchTracepoints) {
                                final int prevState = (int) tracepointFormat.getInt(TRACEPOINT_FIELD__SCHED_SWITCH__PREV_STATE, raw);
                                final int nextTid = (int) tracepointFormat.getInt(TRACEPOINT_FIELD__SCHED_SWITCH__NEXT_PID, raw);

                                // A task switched out with prev_state equal to TASK_RUNNING (0) is
                                // reported as CONTENTION; any other state is reported as
                                // SCHEDULED. The switch names only the next tid, without a pid.
                                final SchedulerSwitchReason reason = (prevState == TASK_RUNNING) ?
                                        SchedulerSwitchReason.CONTENTION : SchedulerSwitchReason.SCHEDULED;

                                output.schedSwitch(mappedTimestamp, peReference, new TaskId(nextTid), reason);
                            }

                            break tracepoint;
                        }
                        case TRACEPOINT_NAME__CPU_IDLE: {

                            // cpu_idle produces only the tracepoint event forwarded above.
                            break tracepoint;
                        }
                        case TRACEPOINT_NAME__CPU_FREQUENCY: {

                            final int state = (int) tracepointFormat.getInt(TRACEPOINT_FIELD__CPU_FREQUENCY__STATE, raw);
                            final int cpu = (int) tracepointFormat.getInt(TRACEPOINT_FIELD__CPU_FREQUENCY__CPU_ID, raw);

                            // The per-CPU frequency key is tried first, then a counter mapped by
                            // tracepoint name. If neither is mapped, the frequency change produces
                            // no counter.
                            final @Nullable ICounterSeriesKey key = cpuFrequencyTracepointKeyProvider.apply(cpu);
                            if (key != null) {

                                commonFtraceProcessing.onCpuFrequency(key, mappedTimestamp, cpu, state);
                            } else {

                                final @Nullable ICounterSeriesKey counterSeriesKey = tracepointCounterMapper.apply(tracepointName);
                                if (counterSeriesKey != null) {

                                    commonFtraceProcessing.onCpuFrequency(counterSeriesKey, mappedTimestamp, cpu, state);
                                }
                            }
                            break tracepoint;
                        }
                        // Other tracepoint names fall through to the Mali, kernel and name-mapped
                        // counter checks after the switch.
                        default: {

                        }
                    }
                    // Mali software counter tracepoints take precedence, then kernel tracepoints,
                    // and only then name-based counters.
                    if (maliUserspaceSoftwareCounters.isMaliSoftwareCounterTracepoint(tracepointFormat)) {

                        maliUserspaceSoftwareCounters.processTracepointData(mappedTimestamp, tracepointFormat, raw);
                    } else if (kernelTracepointProcessor.isKernelTracepoint(tracepointFormat)) {

                        kernelTracepointProcessor.processTracepointData(mappedTimestamp, tracepointFormat, raw);
                    } else {

                        final @Nullable ICounterSeriesKey counterSeriesKey = tracepointCounterMapper.apply(tracepointName);

                        final @Nullable String tracepointArg;
                        // A mapped counter with a tracepoint argument takes the named raw field's
                        // integer value as its counter value. Otherwise the mapped key, which may
                        // be null, counts occurrences through the sample period below.
                        if ((counterSeriesKey != null) && ((tracepointArg = counterSeriesKey.getTracepointArg()) != null)) {
                            final long value = tracepointFormat.getInt(tracepointArg, raw);

                            final @NonNull ProcessingElementReference peReferenceToUse = mapCounterProcessingElement(peReference, counterSeriesKey);
                            output.counter(counterSeriesKey, mappedTimestamp, peReferenceToUse, taskId, value);
                        } else {

                            // Else: the tracepoint should be used to "count" occurrences
                            periodBasedCounterKey = counterSeriesKey;
                        }
                    }
                } else {

                    // Else: the tracepoint should be used to "count" occurrences
                    periodBasedCounterKey = tracepointCounterMapper.apply(tracepointName);
                }
            }
        }

        // ReadFormat values take precedence. Only without them does a sample whose counter is not
        // read from raw tracepoint data add its period.
        if (readFormat != null) {

            processReadFormat(mappedTimestamp, peReference, taskId, readFormat);

        } else if (!isCounterReadFromTracepointRawData(attribute, sampleRecord.getAttributeId())) {

            // Use the sample's period if present, otherwise the attribute's fixed period
            final Long samplePeriod = sampleRecord.period;
            final long period;
            // An explicit period in the sample wins. Otherwise the attribute must be fixed-period,
            // and its configured period is used.
            if (samplePeriod != null) {

                period = samplePeriod;
            } else {

                assert !attribute.isFlagSet(EventAttribute.Flags.FREQ);

                period = attribute.getSampleFreqOrPeriod();
            }

            // When the tracepoint step set no key, the counter mapped for the sample's own
            // attribute key is used instead.
            if (periodBasedCounterKey == null) {

                final @Nullable Long id = sampleRecord.getAttributeId();
                final @Nullable Integer key = perfAttributesState.getKeyByAttributeId(id);
                if (key != null) {

                    periodBasedCounterKey = counterSeriesKeyMapper.apply(key);
                }
            }

            // A zero period adds nothing and is skipped. For example, a fixed-period attribute
            // with period 1000 and no sample period adds 1000 to its counter per sample.
            if ((periodBasedCounterKey != null) && (period != 0)) {

                // The counter goes to the sample's CPU, or to the system-wide element of the
                // counter's device type.
                final @NonNull ProcessingElementReference peReferenceToUse = mapCounterProcessingElement(peReference, periodBasedCounterKey);
                output.counter(periodBasedCounterKey, mappedTimestamp, peReferenceToUse, taskId, period);
            }
        }
    }

    @Override
    public void simplePerfCallchain(@NonNull APCFrameAddress userData, @NonNull ClockSource clockSource, long timestamp,
            int deviceNumber,
            @NonNull TaskId taskId, long chainType, long time, long[] ips,
            long[] sps) throws IOException {
        // The IPs are reported unchanged, with no cleanup and no LR insertion, always as periodic
        // samples; an empty chain is ignored.
        if (ips.length > 0) {

            final long mappedTimestamp = timestampMapper.mapTimestamp(clockSource, timestamp);

            final @NonNull ProcessingElementReference peReference = mapCpuReference(deviceNumber);
            final @NonNull IBacktraceSource backtraceSource = IBacktraceSource.PERIODIC_SAMPLES;
            output.absoluteBacktrace(mappedTimestamp, backtraceSource, peReference, taskId, ips);
        }
    }

    @Override
    public void simplePerfKAllSyms(@NonNull APCFrameAddress userData, @NonNull ClockSource clockSource, long timestamp,
            int deviceNumber, @NonNull String kallsyms) throws IOException {
    }

    /**
     * Handles a per-task switch record and ignores it when there is no task. For SPE attributes,
     * the switch only extends the CPU's aux switch history; otherwise it becomes a SCHEDULED
     * scheduler switch. A switch-out reports the idle task through mapSwitchTaskId.
     */
    @Override
    public void swtch(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
            int deviceNumber, @Nullable Long attributeId, @Nullable TaskId taskId, boolean out)
            throws IOException {

        if (taskId != null) {

            final long mappedTimestamp = timestampMapper.mapTimestamp(clockSource, timestamp);
            final @NonNull ProcessingElementReference peReference = mapCpuReference(deviceNumber);
            final @NonNull TaskId mappedTaskId = mapSwitchTaskId(out, taskId);
            if (isSpeAttribute(attributeId)) {

                if (ignoreAux) {
                    return; // ignore the whole thing
                }

                // The SPE history stores the mapped task, so a switch-out records the idle task
                // from that time on.
                trackAuxTaskSwitch(mappedTimestamp, deviceNumber, mappedTaskId);
            } else {

                output.schedSwitch(mappedTimestamp, peReference, mappedTaskId, SchedulerSwitchReason.SCHEDULED);
            }
        }
    }

    /**
     * CPU-wide variant: prevNextTaskId is the task on the other side of the switch. It is
     * remembered at switch-out so that a later switch-in without a sample task can still report
     * it. SPE and scheduler histories are kept in separate maps.
     */
    @Override
    public void swtchCpuWide(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
            int deviceNumber, @Nullable Long attributeId,
            @Nullable TaskId sampleTaskId, boolean out,
            @NonNull TaskId prevNextTaskId) throws IOException {

        final long mappedTimestamp = timestampMapper.mapTimestamp(clockSource, timestamp);
        final @NonNull ProcessingElementReference peReference = mapCpuReference(deviceNumber);
        if (isSpeAttribute(attributeId)) {

            if (ignoreAux) {
                return; // ignore the whole thing
            }

            swtchCpuWide_common(deviceNumber, sampleTaskId, out, prevNextTaskId, switchOutNextTaskIdSpe,
                    (taskId) -> trackAuxTaskSwitch(mappedTimestamp, deviceNumber, taskId));
        } else {

            swtchCpuWide_common(deviceNumber, sampleTaskId, out, prevNextTaskId, switchOutNextTaskIdScheduler,
                    (taskId) -> output.schedSwitch(mappedTimestamp, peReference, taskId,
                            SchedulerSwitchReason.SCHEDULED));
        }
    }

    @Override
    public void throttle(@NonNull APCFrameAddress userData, @NonNull ClockSource clockSource, long timestamp,
            int deviceNumber, long time, long id, long streamId) throws IOException {
        // not supported
    }

    @Override
    public void unthrottle(@NonNull APCFrameAddress userData, @NonNull ClockSource clockSource, long timestamp,
            int deviceNumber, long time, long id, long streamId) throws IOException {
        // not supported
    }

    /**
     * Chooses a backtrace source for attributes that have no EBS counter. The checks run in order:
     * frequency-based or zero-period events, events sampling neither IP nor callchain, software
     * clock events and sched_switch tracepoints are all periodic; next comes the counter series'
     * own arbitrary source name; then the perf event name, or the tracepoint name for tracepoints.
     * Example: a fixed-period tracepoint named foo with no mapped source name yields an EBS source
     * named foo.
     */
    protected final @NonNull IBacktraceSource determineArbitraryBacktraceSource(@Nullable Long attributeId,
            @NonNull final EventAttribute attribute,
            EventAndPmuNames.@NonNull TypeAndConfig typeAndConfig) {
        assert attribute.getTypeAndConfig().equals(typeAndConfig);

        // Not a "fixed period" event/tracepoint
        if (attribute.isFlagSet(EventAttribute.Flags.FREQ) || (attribute.getSampleFreqOrPeriod() == 0)) {
            return IBacktraceSource.PERIODIC_SAMPLES;
        }

        // Neither IP nor callchain sampled
        if ((attribute.getSampleType() & 0x21L) == 0) {
            return IBacktraceSource.PERIODIC_SAMPLES;
        }

        // Software cpu-clock / task-clock
        if ((attribute.getType() == 1) &&
            ((attribute.getConfig() == 0) ||
             (attribute.getConfig() == 1))) {
            // Counts in nanoseconds
            return IBacktraceSource.PERIODIC_SAMPLES;
        }

        final @Nullable String tracepointName;
        if (attribute.getType() == 2) {

            final @Nullable TracepointFormat tracepointFormat = perfAttributesState.getTracepointFormat(attribute.getConfig());

            if ((tracepointFormat != null) && TRACEPOINT_NAME__SCHED_SWITCH.equals(tracepointFormat.getName())) {

                return IBacktraceSource.PERIODIC_SAMPLES;
            }
            tracepointName = (tracepointFormat != null) ? tracepointFormat.getName() : null;
        } else {

            tracepointName = null;
        }

        // The counter series is found through the attribute id passed by the caller, not through
        // the type and config used as the cache key.
        final @Nullable Integer key = perfAttributesState.getKeyByAttributeId(attributeId);
        final @Nullable ICounterSeriesKey counterSeriesKey = (key != null) ? counterSeriesKeyMapper.apply(key) : null;
        if (counterSeriesKey != null) {

            final @Nullable String result = counterSeriesKey.getArbitraryBacktraceSourceName();
            if (result != null) {

                return BacktraceSource.ebs(result);
            }
        }

        // Else: no matching "counter series";
        // => set it up according to "perf" settings
        if (tracepointName == null) {

            // Perf events without a known name are treated as periodic.
            final @Nullable String name = EventAndPmuNames.getPerfEventName(typeAndConfig);
            if (name != null) {

                return BacktraceSource.ebs(name);
            } else {

                // Unknown event name => treat as periodic
                return IBacktraceSource.PERIODIC_SAMPLES;
            }
        } else {

            // Then use the tracepoint-name
            return BacktraceSource.ebs(tracepointName);
        }
    }

    /**
     * An EBS counter configured for the sample's attribute takes precedence. Otherwise, when
     * arbitrary sources are allowed, the source is computed once per type and config and cached,
     * so later samples with the same type and config reuse the first result even if their
     * attribute id differs. All other samples are periodic.
     */
    protected final @NonNull IBacktraceSource determineBacktraceSource(final RecordBlob.@NonNull SampleRecord sampleRecord) {

        @Nullable
        final Long attributeId = sampleRecord.getAttributeId();
        if (attributeId != null) {
            @Nullable
            final Integer key = perfAttributesState.getKeyByAttributeId(attributeId);
            if (key != null) {
                final @Nullable ICounterSeriesKey counterSeriesKey = counterSeriesKeyMapper.apply(key);
                if (counterSeriesKey != null) {
                    @Nullable
                    final String ebsCounterName = counterSeriesKey.getBacktraceSourceNameIfEbsCounter();
                    if (ebsCounterName != null) {

                        return BacktraceSource.ebs(ebsCounterName);
                    }
                }
            }
        }

        if (allowArbitraryEbsBacktraceSources) {

            final @Nullable EventAttribute attribute = sampleRecord.attribute;
            if (attribute != null) {

                return backtraceSources.computeIfAbsent(attribute.getTypeAndConfig(),
                        (typeAndConfig) -> determineArbitraryBacktraceSource(attributeId, attribute, typeAndConfig));
            }
        }
        // Else: not ebs => assumed as "periodic"
        return IBacktraceSource.PERIODIC_SAMPLES;
    }

    /**
     * Pops the annotation channel on the thread and removes its tid from the given set, so a later
     * lossy record can push a new annotation.
     */
    private void endSpeMissingDataAnnotation(long markerTimestamp, @NonNull TaskId taskIdToUse, @NonNull TIntSet tidSet) throws IOException {
        output.annotationTextPop(markerTimestamp, taskIdToUse, SPE_AUX_DATA_MISSING_CHANNEL_TITLE);

        tidSet.remove(taskIdToUse.tid);
    }

    /**
     * Sends one SCHEDULED switch per CPU, at the first sample on that CPU that has a task.
     * TIntSet.add returns false for a CPU already in the set, which stops repeats. The asserts
     * require a CPU element belonging to this VM.
     */
    private void initialSwitch(final long mappedTimestamp, final @NonNull ProcessingElementReference peReference,
            final @Nullable TaskId taskId)
            throws IOException {

        assert peReference.deviceType.isCPU();

        assert peReference.vmUID == vmUID;
        final int deviceNumber = peReference.deviceNumber;

        if (taskId == null) {

            // ignore...
            return;
        }

        if (!cpuNumbersForWhichInitialSwitchWasSent.add(deviceNumber)) {

            // already sent for this CPU
            return;
        }

        output.schedSwitch(mappedTimestamp, peReference, taskId, SchedulerSwitchReason.SCHEDULED);

    }

    /**
     * True when a tracepoint's counter value comes from its raw data or from dedicated handling
     * rather than from the sample period or a ReadFormat; sample() and processReadFormat then skip
     * their own counter output. Attributes that are not tracepoints always return false.
     */
    private boolean isCounterReadFromTracepointRawData(@NonNull final EventAttribute attribute,
            @Nullable final Long attributeId) {

        if (attribute.getType() != 2) {

            return false;
        }

        final @Nullable TracepointFormat tracepointFormat = perfAttributesState.getTracepointFormat(attribute.getConfig());
        // Without a known format, the attribute's counter key decides: the result is true if the
        // key names a tracepoint argument or belongs to a GPU device.
        if (tracepointFormat == null) {

            Integer key = perfAttributesState.getKeyByAttributeId(attributeId);
            if (key == null) {
                return false;
            }
            final ICounterSeriesKey counterKey = counterSeriesKeyMapper.apply(key);
            if (counterKey == null) {
                return false;
            } else if ((counterKey.getTracepointArg() != null) || counterKey.getDeviceTypeOrDefault().isGPU()) {
                return true;
            } else {

                return false;
            }
        }

        // cpu_frequency is read from raw fields in sample(), while sched_switch and cpu_idle are
        // not raw-data counters. Any other name continues past the switch, which has no default.
        switch (tracepointFormat.getName()) {
            case TRACEPOINT_NAME__SCHED_SWITCH:
                return false;
            case TRACEPOINT_NAME__CPU_IDLE:
                return false;
            case TRACEPOINT_NAME__CPU_FREQUENCY:
                return true;
        }

        // Mali counters, and name-mapped counters with an argument, take their values from raw
        // data in sample().
        if (maliUserspaceSoftwareCounters.isMaliSoftwareCounterTracepoint(tracepointFormat)) {

            return true;
        }

        final ICounterSeriesKey counterSeriesKey = tracepointCounterMapper.apply(tracepointFormat.getName());
        if ((counterSeriesKey != null) && (counterSeriesKey.getTracepointArg() != null)) {
            return true;
        }

        return false;
    }

    /**
     * Null or unknown attribute ids count as non-SPE.
     */
    private boolean isSpeAttribute(@Nullable final Long attributeId) {
        final Integer possibleKey = perfAttributesState.getKeyByAttributeId(attributeId);
        if (possibleKey == null) {
            return false;
        }
        final int key = possibleKey;

        return isSpeKey.test(key);
    }

    /**
     * CPU counters stay on the sample's CPU. System-wide counters go to element 0 of their device
     * type in this VM. Any other device type raises AssertionError.
     */
    private @NonNull ProcessingElementReference mapCounterProcessingElement(@NonNull final ProcessingElementReference peReference,
            @NonNull final ICounterSeriesKey counterKey)
            throws AssertionError {

        final @NonNull DeviceType counterSeriesDeviceType = counterKey.getDeviceTypeOrDefault();
        if (!counterSeriesDeviceType.isCPU() && !counterSeriesDeviceType.isSystemWide()) {

            throw new AssertionError();
        }

        return counterSeriesDeviceType.isCPU() ? peReference :
               processingElements.get(counterSeriesDeviceType, vmUID, 0);
    }

    /**
     * Every CPU lookup goes through this VM's processing element set.
     */
    private @NonNull ProcessingElementReference mapCpuReference(final int deviceNumber) {
        return processingElements.get(DeviceType.CPU, vmUID, deviceNumber);
    }

    /**
     * Ids and values are parallel arrays, iterated over the length of values. Reads are
     * cumulative: with reads of 100 and then 250 for the same id, the counter receives 100 and
     * then 150. Ids without a key, counters read from raw tracepoint data and unmapped keys are
     * skipped, and a skipped id never updates the tracker.
     */
    private void processReadFormat(final long mappedTimestamp, final @NonNull ProcessingElementReference peReference,
            final @Nullable TaskId taskId,
            @NonNull final ReadFormat readFormat) throws IOException {
        final long[] values = readFormat.getValues();
        final long[] ids = readFormat.getIds();
        for (int i = 0; i < values.length; i++) {
            final long id = ids[i];
            final long absValue = values[i];

            final Integer key = perfAttributesState.getKeyByAttributeId(id);
            if (key != null) {

                final @NonNull EventAttribute attribute = perfAttributesState.getEventAttributeById(id);
                if (!isCounterReadFromTracepointRawData(attribute, id)) {

                    final ICounterSeriesKey counterSeriesKey = counterSeriesKeyMapper.apply(key);
                    if (counterSeriesKey != null) {

                        // Only non-thread counters are expected to arrive through a ReadFormat.
                        assert !counterSeriesKey.isThreadCounter();

                        // Values are absolute: report the delta to the previous read
                        final long prevAbsValue = counterValueTracker.put(id, absValue);
                        final long delta = absValue - prevAbsValue;
                        final @NonNull ProcessingElementReference peReferenceToUse =
                                mapCounterProcessingElement(peReference, counterSeriesKey);
                        output.counter(counterSeriesKey, mappedTimestamp, peReferenceToUse, taskId, delta);
                    }
                }
            }
        }
    }

    /**
     * Adds to the CPU's SPE switch history, creating the map on first use; a second switch at the
     * same mapped timestamp replaces the first.
     */
    private void trackAuxTaskSwitch(final long timestamp, final int deviceNumber,
            final @NonNull TaskId taskId) throws IOException {
        TLongObjectMap<TaskId> map = auxTraceTaskTrace.get(deviceNumber);

        if (map == null) {
            map = new TLongObjectHashMap<>(10, 0.5f, -1L);
            auxTraceTaskTrace.put(deviceNumber, map);
        }

        map.put(timestamp, taskId);
    }

    /**
     * Decodes an SPE aux byte stream and passes each record to the consumer. aux() only moves
     * forward through switch entries, so records are attributed in the order decode() delivers
     * them, and aux() wraps SpeDecodeException in IOException.
     */
    @FunctionalInterface
    public static interface ISpeDecoder {
        void decode(@NonNull InputStream input,
                @NonNull IThrowingConsumer<@NonNull ISpeRecord, IOException> recordConsumer)
                throws SpeDecodeException, IOException;
    }
}
