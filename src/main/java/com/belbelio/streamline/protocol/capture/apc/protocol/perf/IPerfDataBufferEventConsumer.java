/*
 * Receives the records that a perf data buffer decodes to, with one method per PERF_RECORD type
 * and a catch-all for the rest. Each call gets the caller's user data, the buffer's CPU as the
 * device number, and a time given as a clock source plus a raw value. Records without a time get
 * BEFORE_START and 0. PerfDataBufferPassProcessor makes the calls in the order the records lie in
 * the buffer.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.perf;

import com.belbelio.streamline.perf.records.EventHeader;
import com.belbelio.streamline.perf.records.ReadFormat;
import com.belbelio.streamline.perf.records.RecordBlob;
import com.belbelio.streamline.perf.records.RegisterValues;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.misc.TaskId;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Takes the records decoded from one perf data buffer, one call per record. The clock source and
 * timestamp give the record's time; the device number is the CPU whose buffer held it.
 *
 * @param <T> what the caller passes through with each buffer, such as the frame's address
 */
public interface IPerfDataBufferEventConsumer<T> {

    /**
     * PERF_RECORD_AUX: aux data was written at offset, size bytes long; flags are the
     * PERF_AUX_FLAG_* bits.
     */
    void aux(T userData, @NonNull ClockSource clockSource, long timestamp, int deviceNumber,
            @Nullable Long attributeId, @Nullable TaskId taskId, long offset, long size, long flags)
            throws IOException;

    /**
     * comm is the task's new name, and exec is set when an exec gave that name.
     * sampleTimestampLocalClock is the time from the record's sample_id trailer, and is null when
     * the trailer has none.
     */
    void comm(T userData, @NonNull ClockSource clockSource, long timestamp, int deviceNumber,
            @NonNull TaskId taskId, @NonNull String comm, boolean exec, @Nullable Long sampleTimestampLocalClock)
            throws IOException;

    /**
     * Here the timestamp is the record's own time field, always on the perf clock, not the
     * trailer's time.
     */
    void exit(T userData, @NonNull ClockSource clockSource, long timestamp, int deviceNumber,
            @NonNull TaskId taskId) throws IOException;

    /**
     * parentTaskId is the task that forked and taskId is the new one; as for exit, the time comes
     * from the record body.
     */
    void fork(T userData, @NonNull ClockSource clockSource, long timestamp, int deviceNumber,
            @NonNull TaskId parentTaskId, @NonNull TaskId taskId) throws IOException;

    /**
     * PERF_RECORD_ITRACE_START: instruction tracing began for taskId. attributeId is the trailer's
     * id, and is null when the trailer has none.
     */
    void itraceStart(T userData, @NonNull ClockSource clockSource, long timestamp, int deviceNumber,
            @Nullable Long attributeId, @NonNull TaskId taskId) throws IOException;

    /**
     * PERF_RECORD_LOST: lost records were dropped for the event whose id is given.
     */
    void lost(T userData, @NonNull ClockSource clockSource, long timestamp, int deviceNumber, long id, long lost)
            throws IOException;

    /**
     * PERF_RECORD_LOST_SAMPLES: lost is how many samples were dropped.
     */
    void lostSamples(T userData, @NonNull ClockSource clockSource, long timestamp, int deviceNumber, long lost)
            throws IOException;

    /**
     * PERF_RECORD_MMAP and MMAP2; data is true for a data (non-executable) mapping.
     */
    void mmap(T userData, @NonNull ClockSource clockSource, long timestamp, int deviceNumber,
            @NonNull TaskId taskId, long addr, long len, long pgOff, @NonNull String filename, boolean data)
            throws IOException;

    /**
     * Any record not decoded here; the buffer holds the record after its header, without its
     * sample_id trailer.
     */
    void other(T userData, @NonNull ClockSource clockSource, long timestamp, @NonNull EventHeader header,
            RecordBlob.@NonNull SampleId sampleId, int deviceNumber, @NonNull ByteBuffer buffer) throws IOException;

    /**
     * PERF_RECORD_READ: readFormat holds the counter values, laid out by the read_format of the
     * attribute that the trailer's id chose.
     */
    void read(T userData, @NonNull ClockSource clockSource, long timestamp, int deviceNumber,
            @NonNull TaskId taskId, @NonNull ReadFormat readFormat) throws IOException;

    /**
     * PERF_RECORD_SAMPLE. The callchain is as the kernel wrote it, PERF_CONTEXT_* markers
     * included; registers are null when none were sampled.
     */
    void sample(T userData, @NonNull ClockSource clockSource, long timestamp, @NonNull EventHeader header,
            RecordBlob.@NonNull SampleRecord sampleRecord, int deviceNumber, @Nullable ReadFormat readFormat,
            long @Nullable [] callchain, byte @Nullable [] raw, boolean registersHostIs64bit,
            RecordBlob.IRecordBlobVisitor.@NonNull Abi registersAbi, @Nullable RegisterValues registers)
            throws IOException;

    /**
     * PerfDataBufferPassProcessor never calls this method.
     */
    void simplePerfCallchain(T userData, @NonNull ClockSource clockSource, long timestamp, int deviceNumber,
            @NonNull TaskId taskId, long chainType, long time, long @NonNull [] ips, long @NonNull [] sps)
            throws IOException;

    /**
     * PerfDataBufferPassProcessor never calls this method either.
     */
    void simplePerfKAllSyms(T userData, @NonNull ClockSource clockSource, long timestamp, int deviceNumber,
            @NonNull String kallsyms) throws IOException;

    /**
     * PERF_RECORD_SWITCH: the sample's task was switched out (out) or in.
     */
    void swtch(T userData, @NonNull ClockSource clockSource, long timestamp, int deviceNumber,
            @Nullable Long attributeId, @Nullable TaskId taskId, boolean out) throws IOException;

    /**
     * PERF_RECORD_SWITCH_CPU_WIDE: prevNextTaskId is the incoming task on a switch-out, the
     * outgoing one on a switch-in.
     */
    void swtchCpuWide(T userData, @NonNull ClockSource clockSource, long timestamp, int deviceNumber,
            @Nullable Long attributeId, @Nullable TaskId sampleTaskId, boolean out, @NonNull TaskId prevNextTaskId)
            throws IOException;

    /**
     * PERF_RECORD_THROTTLE: time, id and streamId are fields of the record itself, separate from
     * the trailer time given as timestamp.
     */
    void throttle(T userData, @NonNull ClockSource clockSource, long timestamp, int deviceNumber, long time,
            long id, long streamId) throws IOException;

    /**
     * PERF_RECORD_UNTHROTTLE, with the same fields as throttle.
     */
    void unthrottle(T userData, @NonNull ClockSource clockSource, long timestamp, int deviceNumber, long time,
            long id, long streamId) throws IOException;
}
