/*
 * Builds small APC captures in a temporary directory frame by frame, runs APCImport.run into an
 * analysis database and checks what its state, sample, scheduler, counter, annotation and SPE
 * files hold. Perf data is hand-assembled in little-endian buffers, and each record's layout must
 * match the sample_type of the attribute it belongs to; write encodes every frame with the v22
 * pass adapter before the frame writer stores it. Threads are matched through the state file's
 * THREAD records, whose numbers[1] is the tid.
 */
package com.belbelio.streamline.protocol.capture.apc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles.Kind;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles.Record;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.CountersXml;
import com.belbelio.streamline.common.xml.spe.SpeOperationTypeClass;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.protocol.ProtocolException;
import com.belbelio.streamline.protocol.capture.apc.io.APCCaptureFrameWriter;
import com.belbelio.streamline.protocol.capture.apc.protocol.v22.APCProtocolV22PassAdapter;
import com.belbelio.streamline.protocol.gator.messages.IMessage;
import com.belbelio.streamline.protocol.gator.v22.BlockCounterFrame;
import com.belbelio.streamline.protocol.gator.v22.ProcFrame;
import com.belbelio.streamline.protocol.gator.v22.SummaryFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfAuxFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfDataFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfSyncThreadFrame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class APCImportTest {
    /** cpu-clock samples with IP, TID, TIME, CPU and CALLCHAIN; sample_id_all, context switches, monotonic raw clock */
    static final EventAttribute CPU_CLOCK = new EventAttribute(1, 0, 1_000_000, 0xa7, 0,
            EventAttribute.Flags.SAMPLE_ID_ALL.value | EventAttribute.Flags.CONTEXT_SWITCH.value
                    | EventAttribute.Flags.USE_CLOCKID.value,
            0, 0, 0, 0, 0, 0, 0, 4, 0, 0);
    /**
     * The capture's start given to the summary frame; imported times read back relative to it, so
     * START + 1000 is 1000.
     */
    static final long START = 1_000_000_000L;

    @TempDir
    File dir;

    @Test
    void samplesSwitchesProcessesAndThreadsImport() throws Exception {
        final File capture = new File(dir, "capture");
        capture.mkdir();
        final ByteBuffer perf = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        sample(perf, 10, 10, START + 1000, 0x400100, 0x400180, 0x9999);
        // PERF_RECORD_SWITCH_CPU_WIDE out of 10 to 11, then into 11 from 10
        perf.putInt(15).putShort((short) 0x2000).putShort((short) 40).putInt(10).putInt(11);
        perf.putInt(10).putInt(10).putLong(START + 2000).putInt(0).putInt(0);
        // misc 0 makes this the switch in, naming 10 as the previous task and sampled on thread
        // 11.
        perf.putInt(15).putShort((short) 0).putShort((short) 40).putInt(10).putInt(10);
        perf.putInt(10).putInt(11).putLong(START + 2000).putInt(0).putInt(0);
        sample(perf, 10, 11, START + 3000, 0x400200);
        try (APCCaptureFrameWriter writer = new APCCaptureFrameWriter(capture)) {
            write(writer, new SummaryFrame(List.of(new SummaryFrame.SummaryMessage(1, 2, START, Map.of()),
                    new SummaryFrame.CoreNameMessage(0, 0xd0c, "Cortex-A76"))));
            // Attribute key 3 is CPU_CLOCK, and the keys message ties perf id 1 to that key.
            write(writer, new ProcFrame(0, List.of(new ProcFrame.PerfEventAttributeMessage(3, CPU_CLOCK),
                    new ProcFrame.PerfKeysMessage(new long[] { 1 }, new int[] { 3 }),
                    // The executable is the comm record's image, also where the name is not the image's
                    new ProcFrame.CommMessage(10, 10, "/bin/app", "main"),
                    new ProcFrame.CommMessage(10, 11, "/bin/app", "worker"),
                    new ProcFrame.MapsMessage(10, 10, "00400000-00401000 r-xp 00001000 08:02 7 /bin/app\n"))));
            write(writer, new PerfDataFrame(List.of(new PerfDataFrame.PerfDataFrameRecord(0,
                    Arrays.copyOf(perf.array(), perf.position())))));
        }
        final File db = new File(dir, "db");
        APCImport.run(capture, db);

        final Map<Integer, String> threads = new HashMap<>();
        final Map<String, Integer> idleAndKernel = new HashMap<>();
        int process = -1;
        // THREAD records with a positive tid are the app's threads, kept as tid, name and image;
        // the rest are the idle and kernel threads, keyed by name; the PROCESS record for pid 10
        // gives its database number.
        for (Record record : AnalysisDatabaseFiles.readState(db)) {
            if (record.kind == Kind.THREAD && record.numbers[1] > 0) {
                threads.put(record.thread, record.numbers[1] + " " + record.texts[0] + " " + record.texts[1]);
            } else if (record.kind == Kind.THREAD) {
                idleAndKernel.put(record.texts[0], record.thread);
            } else if (record.kind == Kind.PROCESS && record.numbers[1] == 10) {
                process = (int) record.numbers[0];
            }
        }
        assertTrue(process > 0);
        // The kernel process lists its own thread, apart from the idle thread that shares its task
        assertEquals(List.of("idle", "kernel"), idleAndKernel.keySet().stream().sorted().collect(Collectors.toList()));
        assertNotEquals(idleAndKernel.get("idle"), idleAndKernel.get("kernel"));
        assertEquals(List.of("10 main /bin/app", "11 worker /bin/app"),
                threads.values().stream().sorted().collect(Collectors.toList()));
        final List<String> samples = AnalysisDatabaseFiles.readSamples(db).stream()
                .map(r -> threads.get(r.thread).split(" ")[0] + "@" + r.timestamp + ":" + r.texts[1] + Arrays
                        .stream(r.numbers).mapToObj(Long::toHexString).collect(Collectors.joining(",", "+", "")))
                .collect(Collectors.toList());
        // Offsets in the image from the mapping's file offset; the caller's slot after the leaf holds 0 where no
        // link register was sampled; an address outside the mappings stays as it is
        assertEquals(List.of("10@1000:/bin/app+1100,0,1180,9999", "11@3000:/bin/app+1200"), samples);
        // Only SCHED_SWITCH records of the app threads count: thread 10 gets one at its first
        // sample, 1000, and thread 11 at its switch in, 2000; the switch out of 10 and the later
        // sample of 11 add none.
        final List<String> switches = AnalysisDatabaseFiles.read(new File(db, AnalysisDatabaseFiles.SCHEDULER))
                .stream().filter(r -> r.kind == Kind.SCHED_SWITCH && threads.containsKey(r.thread))
                .map(r -> threads.get(r.thread).split(" ")[0] + "@" + r.timestamp).collect(Collectors.toList());
        assertEquals(List.of("10@1000", "11@2000"), switches);
    }

    @Test
    void blockCountersAndAnnotationsImportIntoTheirSeries() throws Exception {
        final File capture = new File(dir, "capture");
        capture.mkdir();
        // Counter key 5 names the CPU_Load series that the block counter value 42 below lands in.
        CountersXml.write(new File(capture, CountersXml.FILE_NAME),
                List.of(new CounterRecord("load", "CPU", "Load", "", null, 5)));
        final ByteBuffer perf = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // Each tracepoint sample carries its attribute id: 100 bookmark, 101 text, 102 counter,
        // 103 sched_switch, in the order of names in the proc frame below.
        tracepoint(perf, 100, START + 1000, raw(10, 0xff0000, 0, "mark"));
        tracepoint(perf, 101, START + 2000, raw(10, 0x00ff00, 0, "hello", "log"));
        // A gator_counter with tid -1, value 77, title GPU, name busy and units %; its series
        // reads back with key -1.
        tracepoint(perf, 102, START + 3000, raw(-1, 0, 77, "", "", "GPU", "busy", "%"));
        // sched_switch to thread 11 from one still running (prev_state 0)
        tracepoint(perf, 103, START + 4000, raw(11, 0, 0));
        try (APCCaptureFrameWriter writer = new APCCaptureFrameWriter(capture)) {
            write(writer, new SummaryFrame(List.of(new SummaryFrame.SummaryMessage(1, 2, START, Map.of()))));
            final List<ProcFrame.IProcFrameRecord<?>> proc = new ArrayList<>();
            final String[] names = { "gator_bookmark", "gator_text", "gator_counter", "sched_switch" };
            // Per id: its format, a type 2 attribute whose config is that id, and a keys entry
            // tying perf id to the same key.
            for (int id = 100; id < 104; id++) {
                proc.add(new ProcFrame.FormatMessage(format(names[id - 100], id)));
                // 0x10406 is IDENTIFIER, RAW, TIME and TID, the fields tracepoint writes in perf's
                // order IDENTIFIER, TID, TIME, RAW.
                proc.add(new ProcFrame.PerfEventAttributeMessage(id, new EventAttribute(2, id, 1, 0x10406, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 4, 0, 0)));
                proc.add(new ProcFrame.PerfKeysMessage(new long[] { id }, new int[] { id }));
            }
            write(writer, new ProcFrame(0, proc));
            // A CPU's counter value that names a thread (key 1)
            write(writer, new BlockCounterFrame(0, List.of(new BlockCounterFrame.BlockCounterRecord(0, 500),
                    new BlockCounterFrame.BlockCounterRecord(1, 10), new BlockCounterFrame.BlockCounterRecord(5, 42))));
            write(writer, new PerfDataFrame(List.of(new PerfDataFrame.PerfDataFrameRecord(0,
                    Arrays.copyOf(perf.array(), perf.position())))));
        }
        final File db = new File(dir, "db");
        APCImport.run(capture, db);

        final Map<String, Integer> series = new HashMap<>();
        final Map<Integer, Long> tids = new HashMap<>();
        for (Record record : AnalysisDatabaseFiles.readState(db)) {
            if (record.kind == Kind.SERIES) {
                series.put(record.texts[0], (int) record.numbers[0]);
            } else if (record.kind == Kind.THREAD) {
                tids.put(record.thread, record.numbers[1]);
            }
        }
        assertEquals(List.of("500:42"), values(db, series.get("CPU_Load")));
        // The CPU's counter keeps no thread
        assertEquals(-1, AnalysisDatabaseFiles.read(new File(db, AnalysisDatabaseFiles.counterFile(series.get("CPU_Load"))))
                .get(0).thread);
        // The database's counter list keeps CPU_Load from counters.xml with key 5 and adds the
        // tracepoint's GPU_busy with key -1.
        assertEquals(List.of("5 CPU_Load", "-1 GPU_busy"), CountersXml.read(new File(db, AnalysisDatabaseFiles.COUNTERS))
                .stream().map(r -> r.getKey() + " " + r.getTitle() + "_" + r.getName()).collect(Collectors.toList()));
        // Scheduled (0) at the thread's first sample, contention (1) at the sched_switch
        assertEquals(List.of("10@1000:0", "11@4000:1"), AnalysisDatabaseFiles.read(new File(db,
                AnalysisDatabaseFiles.SCHEDULER)).stream().map(r -> tids.get(r.thread) + "@" + r.timestamp + ":"
                        + r.numbers[0]).collect(Collectors.toList()));
        assertEquals(List.of("3000:77"), values(db, series.get("GPU_busy")));
        // Only marker, text and channel-name records are kept; the bookmark gives a MARKER, and
        // the text sample gives both a NAME_CHANNEL for log and a TEXT for hello at 2000.
        final List<String> annotations = AnalysisDatabaseFiles.read(new File(db, AnalysisDatabaseFiles.ANNOTATIONS))
                .stream().filter(r -> r.kind == Kind.MARKER || r.kind == Kind.TEXT || r.kind == Kind.NAME_CHANNEL)
                .map(r -> r.kind + " " + tids.get(r.thread) + "@" + r.timestamp + ":" + r.texts[0])
                .collect(Collectors.toList());
        assertEquals(List.of("MARKER 10@1000:mark", "NAME_CHANNEL 10@2000:log", "TEXT 10@2000:hello"), annotations);
    }

    @Test
    void speAuxDataImportsThroughTheSpeDecoder() throws Exception {
        final File capture = new File(dir, "capture");
        capture.mkdir();
        // Counter key 7 is the SPE counter; the attribute key and speFile(7) below use the same 7.
        CountersXml.write(new File(capture, CountersXml.FILE_NAME),
                List.of(new CounterRecord("armv8.2_spe", "SPE", "SPE", "", null, 7)));
        // SPE record: PC, operation type (load/store, store), events, timestamp (ending the record)
        final ByteBuffer spe = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        // The record is 23 bytes: 1 + 8 for the PC, 1 + 1 and 1 + 2 for the two packets after it,
        // and 1 + 8 for the timestamp; spe.position() is that length.
        spe.put((byte) 0xb0).putLong(0x400200).put((byte) 0x49).put((byte) 1).put((byte) 0x52).putShort((short) 2);
        // The timestamp 300 counts generic-timer ticks; at 100 MHz from 0 at START, 300 ticks are
        // 3000 ns, the time the sample reads back with.
        spe.put((byte) 0x71).putLong(300);
        final ByteBuffer perf = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        // PERF_RECORD_ITRACE_START of thread 11, then PERF_RECORD_AUX of the SPE bytes; sample_id: TID, TIME, IDENTIFIER
        perf.putInt(12).putShort((short) 0).putShort((short) 40).putInt(10).putInt(11);
        perf.putInt(10).putInt(11).putLong(START + 1000).putLong(7);
        // AUX, type 11, in 56 bytes: header 8, aux offset 0, aux size 23 and flags 0, then 24 of
        // sample_id; its time, 5000, is not the sample's, which comes from the SPE timestamp.
        perf.putInt(11).putShort((short) 0).putShort((short) 56).putLong(0).putLong(spe.position()).putLong(0);
        perf.putInt(10).putInt(11).putLong(START + 5000).putLong(7);
        try (APCCaptureFrameWriter writer = new APCCaptureFrameWriter(capture)) {
            write(writer, new SummaryFrame(List.of(new SummaryFrame.SummaryMessage(1, 2, START, Map.of()))));
            // sample_type 0x10006 is IDENTIFIER, TIME and TID, the sample_id written above, and
            // key 7 is tied to perf id 7.
            write(writer, new ProcFrame(0, List.of(new ProcFrame.PerfEventAttributeMessage(7, new EventAttribute(8, 0,
                    1024, 0x10006, 0, EventAttribute.Flags.SAMPLE_ID_ALL.value, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0)),
                    new ProcFrame.PerfKeysMessage(new long[] { 7 }, new int[] { 7 }),
                    new ProcFrame.CommMessage(10, 11, "/bin/app", "worker"),
                    new ProcFrame.MapsMessage(10, 11, "00400000-00401000 r-xp 00000000 08:02 7 /bin/app\n"))));
            // The generic timer counts at 100 MHz from 0 at the start
            write(writer, new PerfSyncThreadFrame(0, 1, 1, 100_000_000, new long[] { START }, new long[] { 0 }));
            write(writer, new PerfAuxFrame(0, 0, Arrays.copyOf(spe.array(), spe.position())));
            write(writer, new PerfDataFrame(List.of(new PerfDataFrame.PerfDataFrameRecord(0,
                    Arrays.copyOf(perf.array(), perf.position())))));
        }
        final File db = new File(dir, "db");
        APCImport.run(capture, db);

        final Map<Integer, Long> tids = new HashMap<>();
        for (Record record : AnalysisDatabaseFiles.readState(db)) {
            if (record.kind == Kind.THREAD) {
                tids.put(record.thread, record.numbers[1]);
            }
        }
        // Read as kind, tid@time, image+offset in hex, operation class/subtype and events;
        // 0x400200 in a mapping at 0x400000 with file offset 0 gives +200.
        final List<String> samples = AnalysisDatabaseFiles.read(new File(db, AnalysisDatabaseFiles.speFile(7)))
                .stream().map(r -> r.kind + " " + tids.get(r.thread) + "@" + r.timestamp + ":" + r.texts[0] + "+"
                        + Long.toHexString(r.numbers[0]) + " " + r.numbers[1] + "/" + r.numbers[2] + " " + r.numbers[3])
                .collect(Collectors.toList());
        assertEquals(List.of("SPE_EVENTS 11@3000:/bin/app+200 " + SpeOperationTypeClass.LOAD_STORE.ordinal() + "/1 2"),
                samples);
    }

    @Test
    void aCorruptFrameStopsTheImportNamingWhereItIs() throws Exception {
        try (APCCaptureFrameWriter writer = new APCCaptureFrameWriter(dir)) {
            // A summary record whose canary claims 9 bytes of a frame that has 1
            writer.writeFrame(new byte[] { 1, 1, 9, 0 });
        }
        final ProtocolException e = assertThrows(ProtocolException.class,
                () -> APCImport.run(dir, new File(dir, "db")));
        // The message names the frame file, here the first one written, followed by @ and a place
        // in it.
        assertTrue(e.getMessage().contains(new File(dir, "0000000000") + "@"), e.getMessage());
        // A frame that decodes, with a maps line whose address is not hexadecimal
        final File capture = new File(dir, "maps");
        capture.mkdir();
        try (APCCaptureFrameWriter writer = new APCCaptureFrameWriter(capture)) {
            write(writer, new ProcFrame(0, List.of(new ProcFrame.MapsMessage(10, 10, "0040z000-00401000 r-xp 0 0:0 7 /a\n"))));
        }
        // A failure while reading a frame that did decode is reported the same way, naming the
        // file the frame came from.
        assertTrue(assertThrows(ProtocolException.class, () -> APCImport.run(capture, new File(dir, "db2"))).getMessage()
                .contains(new File(capture, "0000000000") + "@"));
    }

    /** The counter values of a series' counter file, as time:value */
    static List<String> values(File db, int series) throws Exception {
        return AnalysisDatabaseFiles.read(new File(db, AnalysisDatabaseFiles.counterFile(series))).stream()
                .map(r -> r.timestamp + ":" + r.numbers[0]).collect(Collectors.toList());
    }

    /**
     * A tracepoint's format with the fields that KernelTracepointProcessor and sched_switch read, strings as
     * __data_loc from 28
     */
    static String format(String name, int id) {
        // Fields: tid at 8, color at 12, value at 16 in 8 bytes, isdelta at 24, then five
        // __data_loc slots from 28 to 44, so string bytes start at 48.
        final StringBuilder text = new StringBuilder("name: " + name + "\nID: " + id + "\nformat:\n"
                + "\tfield:int tid;\toffset:8;\tsize:4;\tsigned:1;\n\tfield:int color;\toffset:12;\tsize:4;\tsigned:1;\n"
                + "\tfield:s64 value;\toffset:16;\tsize:8;\tsigned:1;\n"
                + "\tfield:int isdelta;\toffset:24;\tsize:4;\tsigned:1;\n"
                // sched_switch's over tid and color
                + "\tfield:pid_t next_pid;\toffset:8;\tsize:4;\tsigned:1;\n\tfield:long prev_state;\toffset:12;\tsize:4;\tsigned:1;\n");
        final String[] strings = { "label", "channel", "title", "name", "units" };
        for (int i = 0; i < strings.length; i++) {
            text.append("\tfield:__data_loc char[] " + strings[i] + ";\toffset:" + (28 + 4 * i)
                    + ";\tsize:4;\tsigned:1;\n");
        }
        return text.toString();
    }

    /** The raw data of that format: the strings from 48, in the order of its string fields */
    static byte[] raw(int tid, int color, long value, String... strings) {
        // Numbers go to absolute offsets; position 48 is where the first string's bytes go, past
        // the last slot at 44.
        final ByteBuffer raw = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN).putInt(8, tid)
                .putInt(12, color).putLong(16, value).position(48);
        for (int i = 0; i < strings.length; i++) {
            final byte[] bytes = (strings[i] + "\0").getBytes(StandardCharsets.UTF_8);
            // Each slot holds length << 16 | offset, with the position read before put moves it;
            // e.g. mark plus NUL, 5 bytes at 48, gives (5 << 16) | 48. All strings must fit in the
            // 80 bytes from 48 to 128.
            raw.putInt(28 + 4 * i, bytes.length << 16 | raw.position()).put(bytes);
        }
        return Arrays.copyOf(raw.array(), raw.position());
    }

    /** A PERF_RECORD_SAMPLE of a tracepoint attribute (IDENTIFIER, TID, TIME, RAW) of process and thread 10 */
    static void tracepoint(ByteBuffer out, long id, long time, byte[] raw) {
        // The record is 36 bytes of header, id, pid and tid, time and raw size, plus the raw data,
        // padded to 8; e.g. mark's raw of 53 bytes gives (36 + 53 + 7) & ~7 = 96, so 7 bytes of
        // padding.
        final int size = (36 + raw.length + 7) & ~7;
        out.putInt(9).putShort((short) 0).putShort((short) size).putLong(id).putInt(10).putInt(10).putLong(time);
        // Skipping ahead leaves the padding as the zeros of the freshly allocated buffer.
        out.putInt(raw.length).put(raw).position(out.position() + size - 36 - raw.length);
    }

    /** A PERF_RECORD_SAMPLE of id 1 with a user callchain of the given addresses, leaf first */
    static void sample(ByteBuffer out, int pid, int tid, long time, long... callchain) {
        // Type 9 with misc 2 (user); size 56 + 8n counts header, IP, pid and tid, time, cpu and
        // reserved, the callchain count and the -512 user context marker, e.g. 80 for three
        // addresses.
        out.putInt(9).putShort((short) 2).putShort((short) (56 + 8 * callchain.length));
        out.putLong(callchain[0]).putInt(pid).putInt(tid).putLong(time).putInt(0).putInt(0);
        // The count takes in the -512 user context marker as well as the n addresses.
        out.putLong(callchain.length + 1).putLong(-512);
        Arrays.stream(callchain).forEach(out::putLong);
    }

    static void write(APCCaptureFrameWriter writer, IMessage<?> frame) throws Exception {
        // The encoder is given CPU_CLOCK for whatever key it looks up.
        writer.writeFrame(APCProtocolV22PassAdapter.encode(frame, key -> CPU_CLOCK));
    }
}
