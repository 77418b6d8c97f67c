/*
 * Walks a CPU's perf ring-buffer bytes record by record. Each 8-byte header is used to slice out
 * one record and to step past it by its size. Sample records go to sample and all others to
 * record; these read the fields in perf ABI order and call the matching consumer method. The
 * layout follows the attributes the state tracker holds: the lowest-keyed attribute is read first,
 * and the record's id may switch to another. Any read out of range or any bad size becomes an
 * IOException that names the record's place, type and size.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.perf;

import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.perf.records.EventHeader;
import com.belbelio.streamline.perf.records.ReadFormat;
import com.belbelio.streamline.perf.records.RecordBlob;
import com.belbelio.streamline.perf.records.RecordBlob.IRecordBlobVisitor.Abi;
import com.belbelio.streamline.perf.records.RegisterValues;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.misc.TaskId;
import com.belbelio.utils.NullChecking;

import gnu.trove.map.TIntObjectMap;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Decodes the records of a perf ring buffer as the Linux perf ABI (linux/perf_event.h) lays them
 * out. A record's layout follows its event attribute: the one whose id the record carries
 * (PERF_SAMPLE_IDENTIFIER or ID), else the attribute with the lowest key. Times are the perf
 * clock's (LOCAL_CLOCK_OR_MONOTONIC_RAW); a record without one is given BEFORE_START.
 */
public final class PerfDataBufferPassProcessor implements IPerfDataBufferPassProcessor {
    // PERF_RECORD_*
    private static final int RECORD_MMAP = 1;
    private static final int RECORD_LOST = 2;
    private static final int RECORD_COMM = 3;
    private static final int RECORD_EXIT = 4;
    private static final int RECORD_THROTTLE = 5;
    private static final int RECORD_UNTHROTTLE = 6;
    private static final int RECORD_FORK = 7;
    private static final int RECORD_READ = 8;
    private static final int RECORD_SAMPLE = 9;
    private static final int RECORD_MMAP2 = 10;
    private static final int RECORD_AUX = 11;
    private static final int RECORD_ITRACE_START = 12;
    private static final int RECORD_LOST_SAMPLES = 13;
    private static final int RECORD_SWITCH = 14;
    private static final int RECORD_SWITCH_CPU_WIDE = 15;
    /**
     * PERF_RECORD_USER_TYPE_START: records from here on are not the kernel's and have no sample_id.
     */
    private static final int RECORD_USER_TYPE_START = 64;
    /**
     * PERF_RECORD_MISC_MMAP_DATA, PERF_RECORD_MISC_COMM_EXEC and PERF_RECORD_MISC_SWITCH_OUT, one
     * bit for each record type.
     */
    private static final int MISC_DATA_EXEC_OR_OUT = 1 << 13;

    // PERF_SAMPLE_*
    private static final long SAMPLE_IP = 1L << 0;
    private static final long SAMPLE_TID = 1L << 1;
    private static final long SAMPLE_TIME = 1L << 2;
    private static final long SAMPLE_ADDR = 1L << 3;
    private static final long SAMPLE_READ = 1L << 4;
    private static final long SAMPLE_CALLCHAIN = 1L << 5;
    private static final long SAMPLE_ID = 1L << 6;
    private static final long SAMPLE_CPU = 1L << 7;
    private static final long SAMPLE_PERIOD = 1L << 8;
    private static final long SAMPLE_STREAM_ID = 1L << 9;
    private static final long SAMPLE_RAW = 1L << 10;
    private static final long SAMPLE_BRANCH_STACK = 1L << 11;
    private static final long SAMPLE_REGS_USER = 1L << 12;
    private static final long SAMPLE_IDENTIFIER = 1L << 16;
    /**
     * The fields a sample_id trailer can hold. Each takes 8 bytes (TID and CPU are two 4-byte
     * halves), so readSampleId can size the trailer from a bit count.
     */
    private static final long SAMPLE_ID_ALL_FIELDS =
            SAMPLE_TID | SAMPLE_TIME | SAMPLE_ID | SAMPLE_STREAM_ID | SAMPLE_CPU | SAMPLE_IDENTIFIER;
    /**
     * PERF_SAMPLE_BRANCH_HW_INDEX of branch_sample_type: the branch stack has a hw_idx word.
     */
    private static final long BRANCH_HW_INDEX = 1L << 17;

    /**
     * Every slice is given this order too, because a ByteBuffer slice starts out big-endian.
     */
    private final @NonNull ByteOrder byteOrder;
    /**
     * Read afresh on every process call, so attributes added between buffers are used.
     */
    private final @NonNull IPerfProtocolStateTracker state;

    public PerfDataBufferPassProcessor(@NonNull ByteOrder byteOrder, @NonNull IPerfProtocolStateTracker state) {
        this.byteOrder = byteOrder;
        this.state = state;
    }

    /**
     * @return null when both are null, else the task
     */
    public static @Nullable TaskId makeTaskId(@Nullable Integer pid, @Nullable Integer tid) {
        // Only the all-null case gives null; a tid alone gives a TaskId with a null pid.
        return ((pid == null) && (tid == null)) ? null : new TaskId(pid, NullChecking.neverNull(tid));
    }

    @Override
    public <T> void process(T userData, int cpu, byte @NonNull [] data,
            @NonNull IPerfDataBufferEventConsumer<T> consumer) throws IOException {
        // With no attribute, no record layout is known.
        final TIntObjectMap<EventAttribute> attributes = state.getAllPerfEventAttributesByKey();
        if (attributes.isEmpty()) {
            throw new IOException("Perf data of CPU " + cpu + " before any perf attribute");
        }
        // Sorting makes first the attribute with the lowest key, the fallback for every record
        // whose id is missing or unknown.
        final int[] keys = attributes.keys();
        Arrays.sort(keys);
        final @NonNull EventAttribute first = NullChecking.neverNull(attributes.get(keys[0]));
        final ByteBuffer buffer = ByteBuffer.wrap(data).order(byteOrder);
        while (buffer.hasRemaining()) {
            final int start = buffer.position();
            String where = "at byte " + start + " of CPU " + cpu + "'s perf data";
            try {
                // The header is a u32 type, a u16 misc and a u16 size. The 0xffff mask keeps sizes
                // of 32768 and up positive.
                final EventHeader header = new EventHeader(buffer.getInt(start), buffer.getShort(start + 4),
                        buffer.getShort(start + 6) & 0xffff);
                where = "of type " + header.type + " and size " + header.size + " " + where;
                // A size under the header's own 8 bytes is corrupt; a size of 0 would also never
                // move the loop on.
                if (header.size < 8) {
                    throw new IllegalArgumentException();
                }
                // The slice holds just this record's body, so reading past it throws instead of
                // reading the next record. A size that runs past the end of data throws
                // IndexOutOfBoundsException here.
                final ByteBuffer record = buffer.slice(start + 8, header.size - 8).order(byteOrder);
                // The position moves on before decoding, so however much of the body a handler
                // reads, the next record starts at the right place.
                buffer.position(start + header.size);
                if (header.type == RECORD_SAMPLE) {
                    sample(userData, cpu, header, record, first, consumer);
                } else {
                    record(userData, cpu, header, record, first, consumer);
                }
            } catch (IndexOutOfBoundsException | IllegalArgumentException | BufferUnderflowException e) {
                // Reads past a limit, bad slice bounds, a bad register ABI index and failed count
                // checks all end up here. An IOException thrown by the consumer passes through
                // unwrapped.
                throw new IOException("Corrupt perf record " + where, e);
            }
        }
    }

    /**
     * The trailer is read and cut off first. The body is then read from its start as its
     * PERF_RECORD type lays it out, and the trailer's time, id and task fill in what the body
     * lacks.
     */
    private <T> void record(T userData, int cpu, @NonNull EventHeader header, @NonNull ByteBuffer record,
            @NonNull EventAttribute first, @NonNull IPerfDataBufferEventConsumer<T> consumer) throws IOException {
        final RecordBlob.SampleId sampleId = readSampleId(header.type, record, first);
        // A record without a trailer time is reported on BEFORE_START with 0. This happens for
        // user types, for attributes without sample_id_all, and for attributes without
        // SAMPLE_TIME.
        final ClockSource clock = (sampleId.time != null) ? ClockSource.LOCAL_CLOCK_OR_MONOTONIC_RAW
                : ClockSource.BEFORE_START;
        final long time = (sampleId.time != null) ? sampleId.time : 0;
        // The kernel reuses bit 13 of misc: it marks a data mapping for MMAP, an exec for COMM and
        // a switch-out for SWITCH, so one test serves all three.
        final boolean miscBit = (header.misc & MISC_DATA_EXEC_OR_OUT) != 0;
        switch (header.type) {
            case RECORD_MMAP:
            case RECORD_MMAP2: {
                final TaskId taskId = new TaskId(record.getInt(), record.getInt());
                final long addr = record.getLong();
                final long len = record.getLong();
                final long pgOff = record.getLong();
                // 4+4 bytes of device numbers, 8+8 of inode and generation, and 4+4 of prot and
                // flags make up the 32 bytes skipped.
                if (header.type == RECORD_MMAP2) {
                    // device and inode (or build id), then prot and flags
                    record.position(record.position() + 32);
                }
                // The filename is the last field, so the position does not need to move past it.
                consumer.mmap(userData, clock, time, cpu, taskId, addr, len, pgOff, readString(record), miscBit);
                break;
            }
            case RECORD_LOST:
                // Arguments are evaluated left to right, so the first long is the id and the
                // second is the lost count.
                consumer.lost(userData, clock, time, cpu, record.getLong(), record.getLong());
                break;
            case RECORD_COMM: {
                final TaskId taskId = new TaskId(record.getInt(), record.getInt());
                // sampleId.time is passed as well, so the consumer can tell a missing trailer time
                // (null) from a real one.
                consumer.comm(userData, clock, time, cpu, taskId, readString(record), miscBit, sampleId.time);
                break;
            }
            case RECORD_EXIT:
            case RECORD_FORK: {
                // EXIT and FORK share a body of pid, ppid, tid, ptid and a time of their own, and
                // that own time is used instead of the trailer's.
                final int pid = record.getInt();
                final int ppid = record.getInt();
                final int tid = record.getInt();
                final int ptid = record.getInt();
                final long ownTime = record.getLong();
                if (header.type == RECORD_EXIT) {
                    consumer.exit(userData, ClockSource.LOCAL_CLOCK_OR_MONOTONIC_RAW, ownTime, cpu, new TaskId(pid, tid));
                } else {
                    consumer.fork(userData, ClockSource.LOCAL_CLOCK_OR_MONOTONIC_RAW, ownTime, cpu,
                            new TaskId(ppid, ptid), new TaskId(pid, tid));
                }
                break;
            }
            case RECORD_THROTTLE:
                consumer.throttle(userData, clock, time, cpu, record.getLong(), record.getLong(), record.getLong());
                break;
            case RECORD_UNTHROTTLE:
                consumer.unthrottle(userData, clock, time, cpu, record.getLong(), record.getLong(), record.getLong());
                break;
            case RECORD_READ: {
                final TaskId taskId = new TaskId(record.getInt(), record.getInt());
                // The attribute named by the trailer's id, or first when there is none, decides
                // how the read values are laid out.
                final EventAttribute attribute = attributeById(sampleId.id, first);
                consumer.read(userData, clock, time, cpu, taskId,
                        new ReadFormat(attribute, attribute.getReadFormat(), record::getLong));
                break;
            }
            case RECORD_AUX:
                // The body is aux_offset, aux_size and flags. The task and the attribute id come
                // from the trailer, so both are null when it has none.
                consumer.aux(userData, clock, time, cpu, sampleId.id, makeTaskId(sampleId.pid, sampleId.tid),
                        record.getLong(), record.getLong(), record.getLong());
                break;
            case RECORD_ITRACE_START:
                consumer.itraceStart(userData, clock, time, cpu, sampleId.id,
                        new TaskId(record.getInt(), record.getInt()));
                break;
            case RECORD_LOST_SAMPLES:
                consumer.lostSamples(userData, clock, time, cpu, record.getLong());
                break;
            case RECORD_SWITCH:
                // SWITCH has no body; everything but the direction comes from the trailer.
                consumer.swtch(userData, clock, time, cpu, sampleId.id, makeTaskId(sampleId.pid, sampleId.tid),
                        miscBit);
                break;
            case RECORD_SWITCH_CPU_WIDE:
                consumer.swtchCpuWide(userData, clock, time, cpu, sampleId.id,
                        makeTaskId(sampleId.pid, sampleId.tid), miscBit, new TaskId(record.getInt(), record.getInt()));
                break;
            default:
                // The body still starts at position 0 with the trailer cut off; user types keep
                // all of their body.
                consumer.other(userData, clock, time, header, sampleId, cpu, record);
        }
    }

    /**
     * Reads a PERF_RECORD_SAMPLE body in the order the PERF_SAMPLE bits lay it out, switching to
     * the attribute named by an id as soon as one is read, then passes everything to
     * consumer.sample.
     */
    private <T> void sample(T userData, int cpu, @NonNull EventHeader header, @NonNull ByteBuffer record,
            @NonNull EventAttribute first, @NonNull IPerfDataBufferEventConsumer<T> consumer) throws IOException {
        // Without PERF_SAMPLE_IDENTIFIER every attribute lays out the fields up to ID alike, so the
        // first attribute reads them and the id then chooses the attribute for the rest.
        EventAttribute attribute = first;
        long type = first.getSampleType();
        Long id = null;
        // With SAMPLE_IDENTIFIER the id is the very first word, so the attribute is known before
        // any other field.
        if ((type & SAMPLE_IDENTIFIER) != 0) {
            id = record.getLong();
            attribute = attributeById(id, first);
            type = attribute.getSampleType();
        }
        final Long ip = ((type & SAMPLE_IP) != 0) ? record.getLong() : null;
        Integer pid = null;
        Integer tid = null;
        if ((type & SAMPLE_TID) != 0) {
            pid = record.getInt();
            tid = record.getInt();
        }
        final Long time = ((type & SAMPLE_TIME) != 0) ? record.getLong() : null;
        if ((type & SAMPLE_ADDR) != 0) {
            record.getLong();
        }
        // From here on the fields follow the attribute the id chose, whose sample type may differ
        // from first's.
        if ((type & SAMPLE_ID) != 0) {
            id = record.getLong();
            attribute = attributeById(id, first);
            type = attribute.getSampleType();
        }
        final Long streamId = ((type & SAMPLE_STREAM_ID) != 0) ? record.getLong() : null;
        Integer sampleCpu = null;
        if ((type & SAMPLE_CPU) != 0) {
            sampleCpu = record.getInt();
            record.getInt();
        }
        final Long period = ((type & SAMPLE_PERIOD) != 0) ? record.getLong() : null;
        final ReadFormat readFormat = ((type & SAMPLE_READ) != 0)
                ? new ReadFormat(attribute, attribute.getReadFormat(), record::getLong) : null;
        long[] callchain = null;
        if ((type & SAMPLE_CALLCHAIN) != 0) {
            // A u64 count comes before the addresses, and count rejects one that does not fit
            // before any array is made. Example: with 48 bytes left after the count word, 6 passes
            // and 7 throws.
            callchain = new long[count(record, record.getLong(), 8)];
            for (int i = 0; i < callchain.length; i++) {
                callchain[i] = record.getLong();
            }
        }
        byte[] raw = null;
        if ((type & SAMPLE_RAW) != 0) {
            raw = new byte[count(record, record.getInt(), 1)];
            record.get(raw);
        }
        if ((type & SAMPLE_BRANCH_STACK) != 0) {
            // Branch entries (from, to and flags) take 24 bytes each and are skipped; with hw_idx
            // set, a u64 index comes before them.
            final long branches = record.getLong();
            if ((attribute.getBranchSampleType() & BRANCH_HW_INDEX) != 0) {
                record.getLong();
            }
            record.position(record.position() + 24 * count(record, branches, 24));
        }
        Abi abi = Abi.NONE;
        RegisterValues registers = null;
        // The mask comes from the attribute, not the record, and one u64 value follows for each
        // set bit.
        final long mask = attribute.getSampleRegsUser();
        if ((type & SAMPLE_REGS_USER) != 0) {
            // A value beyond the Abi enum throws ArrayIndexOutOfBoundsException, which process
            // reports as a corrupt record.
            abi = Abi.values()[(int) record.getLong()];
            if (abi != Abi.NONE) {
                final int[] numbers = new int[Long.bitCount(mask)];
                final long[] values = new long[numbers.length];
                // Register numbers are the set bits in rising order, and the loop ends once all
                // are filled. Example: mask 0b1011 gives the numbers 0, 1 and 3 with three values.
                for (int bit = 0, i = 0; i < numbers.length; bit++) {
                    if ((mask & (1L << bit)) != 0) {
                        numbers[i] = bit;
                        values[i++] = record.getLong();
                    }
                }
                registers = new RegisterValues(numbers, values);
            }
        }
        // streamId, period and the sample's own CPU go only into the SampleRecord; the device
        // number passed to the consumer is the buffer's CPU.
        final RecordBlob.SampleRecord sampleRecord =
                new RecordBlob.SampleRecord(pid, tid, time, id, streamId, sampleCpu, ip, period, attribute);
        // A register set wider than AArch32's 16 registers is that of a 64-bit kernel.
        consumer.sample(userData,
                (time != null) ? ClockSource.LOCAL_CLOCK_OR_MONOTONIC_RAW : ClockSource.BEFORE_START,
                (time != null) ? time : 0, header, sampleRecord, cpu, readFormat, callchain, raw, (mask >>> 16) != 0,
                abi, registers);
    }

    /**
     * Reads the sample_id trailer (sample_id_all) from the end of a non-sample record and leaves
     * the record's limit before it.
     */
    private RecordBlob.@NonNull SampleId readSampleId(int type, @NonNull ByteBuffer record,
            @NonNull EventAttribute first) {
        Integer pid = null;
        Integer tid = null;
        Long time = null;
        Long id = null;
        Long streamId = null;
        Integer cpu = null;
        // A trailer is read only for kernel record types and only when first has sample_id_all.
        // Otherwise all fields stay null and the body is left as it is.
        if ((type < RECORD_USER_TYPE_START) && first.isFlagSet(EventAttribute.Flags.SAMPLE_ID_ALL)) {
            long sampleType = first.getSampleType();
            if ((sampleType & SAMPLE_IDENTIFIER) != 0) {
                // The identifier is the trailer's last word, so it is read at limit - 8 to pick
                // the attribute whose sample type sizes the trailer.
                sampleType = attributeById(record.getLong(record.limit() - 8), first).getSampleType();
            }
            // Example: TID, TIME and IDENTIFIER make 3 fields, so a 40-byte body has its trailer
            // at 16. A trailer longer than the body gives a negative start, which position rejects
            // with IllegalArgumentException.
            final int start = record.limit() - 8 * Long.bitCount(sampleType & SAMPLE_ID_ALL_FIELDS);
            record.position(start);
            if ((sampleType & SAMPLE_TID) != 0) {
                pid = record.getInt();
                tid = record.getInt();
            }
            time = ((sampleType & SAMPLE_TIME) != 0) ? record.getLong() : null;
            id = ((sampleType & SAMPLE_ID) != 0) ? record.getLong() : null;
            streamId = ((sampleType & SAMPLE_STREAM_ID) != 0) ? record.getLong() : null;
            if ((sampleType & SAMPLE_CPU) != 0) {
                cpu = record.getInt();
                record.getInt();
            }
            if ((sampleType & SAMPLE_IDENTIFIER) != 0) {
                id = record.getLong();
            }
            // Cutting the limit at the trailer and rewinding to 0 lets the record's handler read
            // its body from the start and stop before the trailer.
            record.limit(start).position(0);
        }
        return new RecordBlob.SampleId(pid, tid, time, id, streamId, cpu);
    }

    /**
     * A null id, an unknown id and a key without an attribute all fall back to first, so an
     * unknown id never stops decoding.
     */
    private @NonNull EventAttribute attributeById(@Nullable Long id, @NonNull EventAttribute first) {
        final Integer key = state.getKeyByAttributeId(id);
        final EventAttribute attribute = (key != null) ? state.getAllPerfEventAttributesByKey().get(key) : null;
        return (attribute != null) ? attribute : first;
    }

    /**
     * @return count, when that many items of the given size fit in what is left of the record
     */
    private static int count(@NonNull ByteBuffer record, long count, int itemSize) {
        // Dividing remaining by itemSize avoids the overflow that multiplying a huge count could
        // cause; both failures throw BufferUnderflowException, which process reports as a corrupt
        // record.
        if ((count < 0) || (count > record.remaining() / itemSize)) {
            throw new BufferUnderflowException();
        }
        return (int) count;
    }

    /**
     * Reads a NUL-terminated string, padded to 8 bytes.
     */
    private static @NonNull String readString(@NonNull ByteBuffer record) {
        // Scans from the position to the first NUL or to the limit and decodes as UTF-8. The
        // position is left unmoved, which suits callers only when the string is the last field.
        final int start = record.position();
        int end = start;
        while ((end < record.limit()) && (record.get(end) != 0)) {
            end++;
        }
        return new String(record.array(), record.arrayOffset() + start, end - start, StandardCharsets.UTF_8);
    }
}
