/*
 * Feeds hand-built Linux perf ring-buffer records through PerfDataBufferPassProcessor and checks
 * the consumer call each one produces. The attributes registered in PerfProtocolStateTracker tell
 * the processor how to read each record's fields, and a proxy consumer turns every call into one
 * line of text for comparison. The first test also writes aux data and reads it back through the
 * state tracker, and the second checks a record whose attribute has no id fields.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.perf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.perf.records.ReadFormat;
import com.belbelio.streamline.perf.records.RecordBlob;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerfDataBufferPassProcessorTest {
    // IDENTIFIER | IP | TID | TIME | ID | CPU | READ | CALLCHAIN
    private static final long SAMPLE_TYPE = 0x10000 | 1 | 2 | 4 | 0x40 | 0x80 | 0x10 | 0x20;
    private static final long ID = 42;

    /**
     * Records are appended here in order, and only the filled prefix is handed to the processor.
     */
    private final ByteBuffer out = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);

    private static long pair(int low, int high) {
        // Puts low in the low 32 bits, so little-endian output writes it first: pair(7, 8) is read
        // back as pid 7 and then tid 8.
        return ((long) high << 32) | (low & 0xffffffffL);
    }

    private static long text(String s) {
        // Packs up to eight bytes of text into a long, so that putLong writes them in order with
        // zero padding; text longer than eight bytes would overflow this buffer.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(s.getBytes()).getLong(0);
    }

    /** A record whose sample_id trailer has task 7/8, the time, id 42 and CPU 3. */
    private void record(int type, int misc, long time, long... body) {
        // The size counts the 8-byte header, the body and five 8-byte trailer fields: 8 + 40 = 48,
        // plus 8 for each body long.
        out.putInt(type).putShort((short) misc).putShort((short) (48 + 8 * body.length));
        Arrays.stream(body).forEach(out::putLong);
        // The trailer fields follow the order the sample type selects: task, time, id, CPU and
        // identifier.
        out.putLong(pair(7, 8)).putLong(time).putLong(ID).putLong(pair(3, 0)).putLong(ID);
    }

    @Test
    void decodesLinuxPerfRecords(@TempDir File dir) throws IOException {
        final PerfAuxDataBufferTracker aux = new PerfAuxDataBufferTracker(dir);
        final PerfProtocolStateTracker state = new PerfProtocolStateTracker(0, aux);
        // FORMAT_GROUP with FORMAT_ID makes the read value a count followed by value and id pairs,
        // and SAMPLE_ID_ALL gives non-sample records their trailer.
        state.addPerfEventAttributeByKey(5, new EventAttribute(0, 0, 1000, SAMPLE_TYPE,
                ReadFormat.FORMAT_GROUP | ReadFormat.FORMAT_ID, EventAttribute.Flags.SAMPLE_ID_ALL.value, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0));
        // Maps id 42 back to key 5, so records carrying id 42 are decoded with this attribute.
        state.addPerfEventAttributeIdToKeyMapping(ID, 5);

        // sample: id, ip, pid/tid, time, id, cpu, read group {11, id 42}, callchain [USER, 0x1000, 0x2000]
        out.putInt(9).putShort((short) 2).putShort((short) 112).putLong(ID).putLong(0x1000).putLong(pair(7, 8))
                .putLong(1000).putLong(ID).putLong(pair(3, 0)).putLong(1).putLong(11).putLong(ID).putLong(3)
                .putLong(-512).putLong(0x1000).putLong(0x2000);
        // Type 3 with misc bit 13 set; the comm call's true comes from that bit.
        record(3, 1 << 13, 1001, pair(7, 8), text("bash"));
        // pair(9, 7) gives pid 9 and parent pid 7, and pair(10, 8) gives tid 10 and parent tid 8,
        // so the fork goes from task 7/8 to task 9/10.
        record(7, 0, 1002, pair(9, 7), pair(10, 8), 1002);
        record(4, 0, 1003, pair(9, 7), pair(10, 8), 1003);
        // Address 0x400000, length 0x1000 and offset 0x2000 show in decimal as 4194304, 4096 and
        // 8192, and the four zero longs come before the file name.
        record(10, 2, 1004, pair(7, 8), 0x400000, 0x1000, 0x2000, 0, 0, 0, 0, text("/bin/ls"));
        // Misc bit 13 shows as the final true in the swtch call, and the 42 there comes from the
        // trailer.
        record(14, 1 << 13, 1005);
        // The lost count 17 follows id 42 in the body.
        record(2, 0, 1006, ID, 17);
        // Offset 64, size 32 and flags 1 are forwarded as given.
        record(11, 0, 1007, 64, 32, 1);

        final List<String> calls = new ArrayList<>();
        @SuppressWarnings("unchecked")
        final IPerfDataBufferEventConsumer<String> consumer = (IPerfDataBufferEventConsumer<String>) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { IPerfDataBufferEventConsumer.class }, (p, m, args) -> {
                    final StringBuilder call = new StringBuilder(m.getName());
                    for (final Object arg : args) {
                        call.append(' ').append(arg instanceof long[] ? Arrays.toString((long[]) arg)
                                : arg instanceof ReadFormat ? Arrays.toString(((ReadFormat) arg).getValues())
                                : arg instanceof RecordBlob.SampleRecord ? describe((RecordBlob.SampleRecord) arg)
                                : arg);
                    }
                    // Default object strings made of a class name and @hash become _, so the
                    // expected lines stay the same from run to run.
                    calls.add(call.toString().replaceAll(" com\\.\\S*@\\w+", " _"));
                    return null;
                });
        // "u" reaches every call unchanged, and only the filled part of the buffer is passed.
        new PerfDataBufferPassProcessor(ByteOrder.LITTLE_ENDIAN, state).process("u", 3,
                Arrays.copyOf(out.array(), out.position()), consumer);

        assertEquals(List.of(
                "sample u LOCAL_CLOCK_OR_MONOTONIC_RAW 1000 _ ip=4096 TaskId(7, 8) id=42 cpu=3 3 [11] "
                        + "[-512, 4096, 8192] null false NONE null",
                "comm u LOCAL_CLOCK_OR_MONOTONIC_RAW 1001 3 TaskId(7, 8) bash true 1001",
                "fork u LOCAL_CLOCK_OR_MONOTONIC_RAW 1002 3 TaskId(7, 8) TaskId(9, 10)",
                "exit u LOCAL_CLOCK_OR_MONOTONIC_RAW 1003 3 TaskId(9, 10)",
                "mmap u LOCAL_CLOCK_OR_MONOTONIC_RAW 1004 3 TaskId(7, 8) 4194304 4096 8192 /bin/ls false",
                "swtch u LOCAL_CLOCK_OR_MONOTONIC_RAW 1005 3 42 TaskId(7, 8) true",
                "lost u LOCAL_CLOCK_OR_MONOTONIC_RAW 1006 3 42 17",
                "aux u LOCAL_CLOCK_OR_MONOTONIC_RAW 1007 3 42 TaskId(7, 8) 64 32 1"), calls);

        // The aux side file gives back what was written at an offset, and nothing across a gap.
        aux.getPerfAuxBufferWriter(0, 3).write(64, new byte[] { 1, 2, 3, 4 });
        aux.getPerfAuxBufferWriter(0, 3).write(68, new byte[] { 5, 6 });
        // Bytes 66 to 68 span the end of the first write and the start of the second, which sit
        // back to back.
        assertArrayEquals(new byte[] { 3, 4, 5 }, state.getPerfAuxBufferReader(3).read(66, 3).readAllBytes());
        // Four bytes from 68 would reach 71, but only 68 and 69 were written, so the read gives
        // null.
        assertNull(state.getPerfAuxBufferReader(3).read(68, 4));
        aux.close();
    }

    @Test
    void recordsOfAnAttributeWithoutIdsHaveNone() throws IOException {
        final PerfProtocolStateTracker state = new PerfProtocolStateTracker(0, null);
        // TID | TIME | CPU, sample_id_all
        state.addPerfEventAttributeByKey(5, new EventAttribute(1, 0, 1000, 2 | 4 | 0x80, 0,
                EventAttribute.Flags.SAMPLE_ID_ALL.value, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        // 32 bytes, made of the header and then task, time and CPU, the trailer this sample type
        // asks for.
        out.putInt(14).putShort((short) 0).putShort((short) 32).putLong(pair(7, 8)).putLong(1005).putLong(pair(3, 0));
        final List<Object> ids = new ArrayList<>();
        new PerfDataBufferPassProcessor(ByteOrder.LITTLE_ENDIAN, state).process("u", 3,
                Arrays.copyOf(out.array(), out.position()), (IPerfDataBufferEventConsumer<String>) Proxy.newProxyInstance(
                        getClass().getClassLoader(), new Class<?>[] { IPerfDataBufferEventConsumer.class },
                        (p, m, args) -> ids.add(args[4])));
        // The fifth argument, the slot that held 42 in the swtch call above, is null.
        assertEquals(Arrays.asList((Object) null), ids);
    }

    private static String describe(RecordBlob.SampleRecord r) {
        // makeTaskId turns the sample's pid and tid into the TaskId shown in the sample line.
        return "ip=" + r.ip + " " + PerfDataBufferPassProcessor.makeTaskId(r.pid, r.tid) + " id=" + r.getAttributeId()
                + " cpu=" + r.cpu;
    }
}
