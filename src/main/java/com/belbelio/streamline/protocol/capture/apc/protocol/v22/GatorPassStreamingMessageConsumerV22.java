/*
 * Adapts decoded v22 gator frames into calls on a per-virtual-machine event consumer, tagging
 * events with the frame address given at construction. Frame kinds that carry several records
 * return an anonymous consumer that forwards each record as it arrives. Aux and sync-thread frames
 * are handled in a single call. Thread properties and thread maps use the fixed VM id 0. The block
 * counter consumer keeps state across records, so its records must arrive in stream order for
 * timestamps, thread ids and device numbers to apply to the counters that follow them.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.v22;

import com.belbelio.streamline.analysis.database.api.profiling.IBacktraceSource;
import com.belbelio.streamline.ftrace.TracepointFormat;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorPerVirtualMachineProtocolEventConsumer;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.gator.v22.BlockCounterFrame;
import com.belbelio.streamline.protocol.gator.v22.ExternalFrame;
import com.belbelio.streamline.protocol.gator.v22.MetadataFrame;
import com.belbelio.streamline.protocol.gator.v22.ProcFrame;
import com.belbelio.streamline.protocol.gator.v22.SummaryFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.IStreamingMessageConsumerPerfV22;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfAuxFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfDataFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfSyncThreadFrame;
import com.belbelio.streamline.protocol.misc.TaskId;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

public class GatorPassStreamingMessageConsumerV22 implements IStreamingMessageConsumerPerfV22 {
    /**
     * Fixed VM id passed with thread properties and thread maps.
     */
    public static final long VMUID = 0L;
    protected final @NonNull APCFrameAddress address;
    protected final @NonNull IGatorPerVirtualMachineProtocolEventConsumer eventConsumer;
    protected final @NonNull IBacktraceSource gatorBacktraceSource;

    /**
     * Maps gator scheduler states 0, 1 and 2. Any other value trips the assertion when assertions
     * are enabled and otherwise falls back to SCHEDULED.
     */
    protected static IGatorPerVirtualMachineProtocolEventConsumer.@NonNull SchedulerSwitchReason mapSwitchReason(
            int state) {
        switch (state) {
            case 0:
                return IGatorPerVirtualMachineProtocolEventConsumer.SchedulerSwitchReason.SCHEDULED;
            case 1:
                return IGatorPerVirtualMachineProtocolEventConsumer.SchedulerSwitchReason.CONTENTION;
            case 2:
                return IGatorPerVirtualMachineProtocolEventConsumer.SchedulerSwitchReason.WAIT_IO;
            default:
                assert false;
                return IGatorPerVirtualMachineProtocolEventConsumer.SchedulerSwitchReason.SCHEDULED;
        }
    }

    public GatorPassStreamingMessageConsumerV22(@NonNull APCFrameAddress address,
            @NonNull IBacktraceSource gatorBacktraceSource,
            @NonNull IGatorPerVirtualMachineProtocolEventConsumer eventConsumer) {
        this.address = address;
        this.eventConsumer = eventConsumer;
        this.gatorBacktraceSource = gatorBacktraceSource;
    }

    /**
     * Each call builds a new consumer, so state never carries over from one block counter frame to
     * the next.
     */
    @Override
    public BlockCounterFrame.IBlockCounterFrameMessageConsumer consume(int cpu) throws IOException {
        return new BlockCounterFrame.IBlockCounterFrameMessageConsumer() {
            // State carried between records of one frame. The clock source and timestamp start
            // unset (BEFORE_START and 0), the device defaults to the frame's cpu, and a tid of 0
            // means counters are reported per device.
            private @NonNull ClockSource clockSource = ClockSource.BEFORE_START;
            private @NonNull Integer deviceNumber = cpu;
            private int tid = 0;
            private long timestamp = 0;

            @Override
            public void close() throws IOException {
            }

            @Override
            public void consume(BlockCounterFrame.BlockCounterRecord record) throws IOException {
                // Keys 1, 2, 0 and -1 are control records that only update state. Every other key
                // is a counter value, reported with the current state.
                switch (record.key) {
                    case 1:
                        tid = (int)record.value;
                        return;
                    case 2:
                        deviceNumber = (int) record.value;
                        return;
                    // A new timestamp resets tid to 0, so a task set before it no longer applies,
                    // while deviceNumber is kept.
                    case 0:
                        clockSource = ClockSource.MONOTONIC_DELTA;
                        timestamp = record.value;
                        tid = 0;
                        return;
                    case -1:
                        clockSource = ClockSource.LOCAL_CLOCK_OR_MONOTONIC_RAW;
                        timestamp = record.value;
                        tid = 0;
                        return;
                    default:
                        // Example: records (0, 1000), (1, 42) and (7, 5) report counter key 7 with
                        // value 5 at MONOTONIC_DELTA time 1000 for task 42 and no device. Without
                        // the key 1 record, the counter would be reported for device cpu instead.
                        if (tid == 0) {
                            eventConsumer.counter(address, clockSource, timestamp, deviceNumber, null, record.key,
                                    record.value);
                        }
                        else if (tid == -1) {
                            // -1 is used to represent the valid but unassigned pid
                            eventConsumer.counter(address, clockSource, timestamp, null, null, record.key, record.value);
                        }
                        else {
                            eventConsumer.counter(address, clockSource, timestamp, null, new TaskId(tid), record.key,
                                    record.value);
                        }
                }
            }
        };
    }

    @Override
    public ProcFrame.IProcFrameMessageConsumer consume(@NonNull ProcFrame message) throws IOException {
        return new ProcFrame.IProcFrameMessageConsumer() {
            @Override
            public void close() throws IOException {
            }

            @Override
            public void consume(@NonNull ProcFrame message, ProcFrame.CommMessage record) throws IOException {
                // Thread names and images are recorded as existing before capture start, with no
                // timestamp.
                eventConsumer.threadProperties(address, ClockSource.BEFORE_START, VMUID, null,
                        new TaskId(record.pid, record.tid), record.comm, record.image, null);
            }

            @Override
            public void consume(@NonNull ProcFrame message, ProcFrame.CountersMessage record) throws IOException {
                final int @NonNull [] cpus = record.cpus;
                final int @NonNull [] keys = record.keys;
                final long @NonNull [] values = record.values;
                assert cpus.length == keys.length;
                assert keys.length == values.length;
                // The three arrays are parallel, so element i pairs a cpu, a counter key and a
                // value, all at the record's single timestamp.
                for(int i = 0; i < record.cpus.length; i++) {
                    eventConsumer.counter(address, ClockSource.MONOTONIC_DELTA, record.timestamp, cpus[i], null, keys[i],
                            values[i]);
                }
            }

            @Override
            public void consume(@NonNull ProcFrame message, ProcFrame.FormatMessage record) throws IOException {
                eventConsumer.tracepointFormat(new TracepointFormat(record.string));
            }

            @Override
            public void consume(@NonNull ProcFrame message, ProcFrame.HeaderEventMessage record) throws IOException {
                // Header event and header page formats are stored under two fixed negative ids
                // that differ from each other.
                eventConsumer.tracepointFormat(new TracepointFormat(-2147483646, record.string));
            }

            @Override
            public void consume(@NonNull ProcFrame message, ProcFrame.HeaderPageMessage record) throws IOException {
                eventConsumer.tracepointFormat(new TracepointFormat(-2147483647, record.string));
            }

            @Override
            public void consume(@NonNull ProcFrame message, ProcFrame.KAllSymsMessage record) throws IOException {
                eventConsumer.kAllSyms(record.string);
            }

            @Override
            public void consume(@NonNull ProcFrame message, ProcFrame.MapsMessage record) throws IOException {
                eventConsumer.threadMaps(address, ClockSource.BEFORE_START, VMUID, new TaskId(record.pid, record.tid), record.maps);
            }

            @Override
            public void consume(@NonNull ProcFrame message, ProcFrame.OnlineOfflineCpuMessage record) throws IOException {
                eventConsumer.idle(address, ClockSource.MONOTONIC_DELTA, record.timestamp, record.cpu, record.online);
            }

            @Override
            public void consume(@NonNull ProcFrame message, ProcFrame.PerfEventAttributeMessage record) throws IOException {
                eventConsumer.addPerfEventAttributeByKey(record.key, record.attribute);
            }

            @Override
            public void consume(@NonNull ProcFrame message, ProcFrame.PerfKeysMessage record) throws IOException {
                // ids and keys are parallel arrays, and each id is mapped to the attribute key at
                // the same index.
                for(int i = 0; i < record.ids.length; i++) {
                    eventConsumer.addPerfEventAttributeIdToKeyMapping(record.ids[i], record.keys[i]);
                }
            }

            @Override
            public void consume(@NonNull ProcFrame message, ProcFrame.PerfLegacyKeysMessage record) throws IOException {
                // Legacy key records are forwarded exactly like current ones.
                for(int i = 0; i < record.ids.length; i++) {
                    eventConsumer.addPerfEventAttributeIdToKeyMapping(record.ids[i], record.keys[i]);
                }
            }

            // Build id and metric key records are read here but not forwarded.
            @Override
            public void consume(@NonNull ProcFrame message, ProcFrame.KernelBuildIdMessage kernelBuildIdMessage)
                    throws IOException {
                // no-op
            }

            @Override
            public void consume(@NonNull ProcFrame message, ProcFrame.KernelModuleBuildIdMessage kernelModuleBuildIdMessage)
                    throws IOException {
                // no-op
            }

            @Override
            public void consume(@NonNull ProcFrame message, ProcFrame.MetricKeyMessage record) throws IOException {
                // no-op
            }
        };
    }

    @Override
    public ExternalFrame.IExternalFrameMessageConsumer consumeExternalFrame() throws IOException {
        return new ExternalFrame.IExternalFrameMessageConsumer() {
            @Override
            public void close() throws IOException {
            }

            @Override
            public void consume(ExternalFrame.ExternalDataChannelCloseRecord record) throws IOException {
                eventConsumer.externalClosed(record.fd);
            }

            @Override
            public void consume(ExternalFrame.ExternalDataRecord record) throws IOException {
                // Each chunk is forwarded with its descriptor and stream offset.
                eventConsumer.externalData(address, record.fd, record.offset, record.data);
            }
        };
    }

    @Override
    public MetadataFrame.IRecordConsumer consumeMetadataFrame() throws IOException {
        return new MetadataFrame.IRecordConsumer() {
            @Override
            public void close() throws IOException {
            }

            @Override
            public void consume(MetadataFrame.Record record) throws IOException {
                // Metadata key/value pairs are passed through unchanged.
                eventConsumer.metadata(address, record.key, record.value);
            }
        };
    }

    @Override
    public void consumePerfAuxFrame(@NonNull PerfAuxFrame frame) throws IOException {
        // The whole frame is forwarded at once, with its cpu and offset.
        eventConsumer.perfAuxBuffer(address, frame.cpu, frame.offset, frame.data);
    }

    @Override
    public PerfDataFrame.IPerfDataFrameMessageConsumer consumePerfDataFrame() throws IOException {
        return new PerfDataFrame.IPerfDataFrameMessageConsumer() {
            @Override
            public void close() throws IOException {
            }

            @Override
            public void consume(PerfDataFrame.PerfDataFrameRecord record) throws IOException {
                // Each record's cpu and raw bytes are forwarded as one buffer.
                eventConsumer.perfDataBuffer(address, record.cpu, record.data);
            }
        };
    }

    @Override
    public void consumePerfSyncThreadFrame(@NonNull PerfSyncThreadFrame frame) throws IOException {
        // monotonicRaws and vcounts are parallel arrays. freq is fixed for the whole frame, so
        // with freq 0 no sample is forwarded, and otherwise every pair is.
        for (int i = 0; i < frame.monotonicRaws.length; i++) {
            if (frame.freq != 0) {
                eventConsumer.perfSpeSyncEvent(frame.cpu, frame.monotonicRaws[i], frame.vcounts[i], frame.freq);
            }
        }
    }

    @Override
    public SummaryFrame.ISummaryFrameMessageConsumer consumeSummaryFrame() throws IOException {
        return new SummaryFrame.ISummaryFrameMessageConsumer() {

            @Override
            public void close() throws IOException {
            }
            @Override
            public void consume(SummaryFrame.CoreNameMessage record) throws IOException {
                eventConsumer.processingElementProperties(record.core, record.cpuid, record.name, null);
            }

            @Override
            public void consume(SummaryFrame.SummaryMessage record) throws IOException {
                // nosync is set whenever the key is present, whatever its value, and the full
                // attribute map is still passed along.
                boolean nosync = record.attributes.containsKey("nosync");
                eventConsumer.captureProperties(record.wallClockTime, record.bootTime, record.monotonicTime, nosync,
                        record.attributes);
            }

        };
    }
}
