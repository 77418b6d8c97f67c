package com.belbelio.streamline.protocol.capture.apc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles.Kind;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles.Record;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.protocol.ProtocolException;
import com.belbelio.streamline.protocol.capture.apc.io.APCCaptureFrameWriter;
import com.belbelio.streamline.protocol.capture.apc.protocol.v22.APCProtocolV22PassAdapter;
import com.belbelio.streamline.protocol.gator.messages.IMessage;
import com.belbelio.streamline.protocol.gator.v22.ProcFrame;
import com.belbelio.streamline.protocol.gator.v22.SummaryFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfDataFrame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
    static final long START = 1_000_000_000L;

    @TempDir
    File dir;

    @Test
    void samplesSwitchesProcessesAndThreadsImport() throws Exception {
        final File capture = new File(dir, "capture");
        capture.mkdir();
        final ByteBuffer perf = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        sample(perf, 10, 10, START + 1000, 0x400100, 0x400180);
        // PERF_RECORD_SWITCH_CPU_WIDE out of 10 to 11, then into 11 from 10
        perf.putInt(15).putShort((short) 0x2000).putShort((short) 40).putInt(10).putInt(11);
        perf.putInt(10).putInt(10).putLong(START + 2000).putInt(0).putInt(0);
        perf.putInt(15).putShort((short) 0).putShort((short) 40).putInt(10).putInt(10);
        perf.putInt(10).putInt(11).putLong(START + 2000).putInt(0).putInt(0);
        sample(perf, 10, 11, START + 3000, 0x400200);
        try (APCCaptureFrameWriter writer = new APCCaptureFrameWriter(capture)) {
            write(writer, new SummaryFrame(List.of(new SummaryFrame.SummaryMessage(1, 2, START, Map.of()),
                    new SummaryFrame.CoreNameMessage(0, 0xd0c, "Cortex-A76"))));
            write(writer, new ProcFrame(0, List.of(new ProcFrame.PerfEventAttributeMessage(3, CPU_CLOCK),
                    new ProcFrame.PerfKeysMessage(new long[] { 1 }, new int[] { 3 }),
                    new ProcFrame.CommMessage(10, 10, "/bin/app", "app"),
                    new ProcFrame.CommMessage(10, 11, "/bin/app", "worker"),
                    new ProcFrame.MapsMessage(10, 10, "00400000-00401000 r-xp 00000000 08:02 7 /bin/app\n"))));
            write(writer, new PerfDataFrame(List.of(new PerfDataFrame.PerfDataFrameRecord(0,
                    Arrays.copyOf(perf.array(), perf.position())))));
        }
        final File db = new File(dir, "db");
        APCImport.run(capture, db);

        final Map<Integer, String> threads = new HashMap<>();
        int process = -1;
        for (Record record : AnalysisDatabaseFiles.readState(db)) {
            if (record.kind == Kind.THREAD && record.numbers[1] > 0) {
                threads.put(record.thread, record.numbers[1] + " " + record.texts[0] + " " + record.texts[1]);
            } else if (record.kind == Kind.PROCESS && record.numbers[1] == 10) {
                process = (int) record.numbers[0];
            }
        }
        assertTrue(process > 0);
        assertEquals(List.of("10 app /bin/app", "11 worker /bin/app"),
                threads.values().stream().sorted().collect(Collectors.toList()));
        final List<String> samples = AnalysisDatabaseFiles.readSamples(db).stream()
                .map(r -> threads.get(r.thread).split(" ")[0] + "@" + r.timestamp + ":" + r.texts[1] + Arrays
                        .stream(r.numbers).mapToObj(Long::toHexString).collect(Collectors.joining(",", "+", "")))
                .collect(Collectors.toList());
        // The caller's slot after the leaf holds 0 where no link register was sampled
        assertEquals(List.of("10@1000:/bin/app+100,0,180", "11@3000:/bin/app+200"), samples);
        final List<String> switches = AnalysisDatabaseFiles.read(new File(db, AnalysisDatabaseFiles.SCHEDULER))
                .stream().filter(r -> r.kind == Kind.SCHED_SWITCH && threads.containsKey(r.thread))
                .map(r -> threads.get(r.thread).split(" ")[0] + "@" + r.timestamp).collect(Collectors.toList());
        assertEquals(List.of("10@1000", "11@2000"), switches);
    }

    @Test
    void aCorruptFrameStopsTheImportNamingWhereItIs() throws Exception {
        try (APCCaptureFrameWriter writer = new APCCaptureFrameWriter(dir)) {
            // A summary record whose canary claims 9 bytes of a frame that has 1
            writer.writeFrame(new byte[] { 1, 1, 9, 0 });
        }
        final ProtocolException e = assertThrows(ProtocolException.class,
                () -> APCImport.run(dir, new File(dir, "db")));
        assertTrue(e.getMessage().contains(new File(dir, "0000000000") + "@"), e.getMessage());
    }

    /** A PERF_RECORD_SAMPLE of id 1 with a user callchain of the given addresses, leaf first */
    static void sample(ByteBuffer out, int pid, int tid, long time, long... callchain) {
        out.putInt(9).putShort((short) 2).putShort((short) (56 + 8 * callchain.length));
        out.putLong(callchain[0]).putInt(pid).putInt(tid).putLong(time).putInt(0).putInt(0);
        out.putLong(callchain.length + 1).putLong(-512);
        Arrays.stream(callchain).forEach(out::putLong);
    }

    static void write(APCCaptureFrameWriter writer, IMessage<?> frame) throws Exception {
        writer.writeFrame(APCProtocolV22PassAdapter.encode(frame, key -> CPU_CLOCK));
    }
}
