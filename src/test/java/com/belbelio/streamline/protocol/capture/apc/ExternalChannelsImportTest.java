/*
 * Feeds external-channel data through APCImport and checks what the database makes of it: ftrace
 * text lines become counters and Android annotations, and a perfetto trace of GPU render stages
 * becomes the Mali Timeline's views, tracks and jobs. importChannel writes COUNTERS as the
 * capture's counters.xml and a summary frame, then each chunk as its own ExternalFrame, so data
 * split across chunks checks that the import joins it; String chunks go in as UTF-8, the rest as
 * byte arrays.
 */
package com.belbelio.streamline.protocol.capture.apc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles.Kind;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles.Record;
import com.belbelio.streamline.common.model.counters.CountersXml;
import com.belbelio.streamline.protocol.capture.apc.io.APCCaptureFrameWriter;
import com.belbelio.streamline.protocol.gator.v22.ExternalFrame;
import com.belbelio.streamline.protocol.gator.v22.SummaryFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import perfetto.protos.GpuRenderStageEventOuterClass.GpuRenderStageEvent;
import perfetto.protos.GpuRenderStageEventOuterClass.InternedGpuRenderStageSpecification;
import perfetto.protos.GpuRenderStageEventOuterClass.InternedGraphicsContext;
import perfetto.protos.InternedDataOuterClass.InternedData;
import perfetto.protos.TracePacketOuterClass.TracePacket;

class ExternalChannelsImportTest {
    /**
     * Two ftrace counters: one fed by the power/cpu_frequency tracepoint, one taking its value
     * from the regex group of any matching line.
     */
    private static final String COUNTERS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<counters>\n"
            + "<counter type=\"ftrace_cpu_freq\" title=\"Clock\" name=\"Frequency\" key=\"1\" tracepoint=\"power/cpu_frequency\"/>\n"
            + "<counter type=\"ftrace_foo\" title=\"Foo\" name=\"Value\" key=\"2\" regex=\"foo: val=(\\d+)\"/>\n</counters>\n";

    @TempDir
    File dir;

    @Test
    void ftraceTextBecomesCountersAndAnnotations() throws Exception {
        // The foo line is cut after 1.5 and continued in the next chunk, so it only parses once
        // the chunks are joined into 1.500000.
        final File db = importChannel("FTRACE 1\n<idle>-0 [001] d..2 1.250000: cpu_frequency: state=1200000 cpu_id=1\n"
                + "app-42 [000] ...1 1.5", "00000: foo: val=7\napp-42 [000] ...1 1.625000: tracing_mark_write: B|40|draw\n"
                + "app-42 [000] ...1 1.750000: tracing_mark_write: C|40|queue|-3\n"
                + "app-42 [000] ...1 1.875000: tracing_mark_write: E|40\n");
        final Map<String, List<String>> values = values(db);
        // The frequency in Hz from kHz; times from the capture's start at 1 s
        assertEquals(List.of("250000000:1200000000"), values.get("Clock_Frequency"));
        assertEquals(List.of("500000000:7"), values.get("Foo_Value"));
        // C|40|queue|-3 is a counter sample, giving the series Atrace_queue with -3 at 1.75 s.
        assertEquals(List.of("750000000:-3"), values.get("Atrace_queue"));
        // B|40|draw begins a slice named draw at 1.625 s, and E|40 ends it with a text entry at
        // 1.875 s that has a blank label.
        assertEquals(List.of("625000000:draw", "875000000:"),
                AnalysisDatabaseFiles.read(new File(db, AnalysisDatabaseFiles.ANNOTATIONS)).stream()
                        .filter(r -> r.kind == Kind.TEXT && "Android Flamechart".equals(r.texts[1]))
                        .map(r -> r.timestamp + ":" + r.texts[0]).collect(Collectors.toList()));
    }

    @Test
    void perfettoRenderStagesBecomeTheMaliTimeline() throws Exception {
        final ByteArrayOutputStream trace = new ByteArrayOutputStream();
        trace.writeBytes("PERFETTO\n".getBytes(StandardCharsets.UTF_8));
        // One interned-data packet: context 7 of pid 123, and stage specifications 1, vertex, and
        // 2, fragment, which the events refer to through their hw queue ids.
        packet(trace, TracePacket.newBuilder().setInternedData(InternedData.newBuilder()
                .addGraphicsContexts(InternedGraphicsContext.newBuilder().setIid(7).setPid(123)
                        .setApi(InternedGraphicsContext.Api.VULKAN))
                .addGpuSpecifications(InternedGpuRenderStageSpecification.newBuilder().setIid(1).setName("vertex"))
                .addGpuSpecifications(InternedGpuRenderStageSpecification.newBuilder().setIid(2).setName("fragment"))));
        // Both events share submission 5 on context 7; their timestamps are 1000 and 2000 after
        // START, and durations 50 and 80 end them at 1050 and 2080.
        packet(trace, TracePacket.newBuilder().setTimestamp(1_000_001_000).setGpuRenderStageEvent(GpuRenderStageEvent
                .newBuilder().setEventId(11).setDuration(50).setContext(7).setHwQueueIid(1).setSubmissionId(5)));
        packet(trace, TracePacket.newBuilder().setTimestamp(1_000_002_000).setGpuRenderStageEvent(GpuRenderStageEvent
                .newBuilder().setEventId(12).setDuration(80).setContext(7).setHwQueueIid(2).setSubmissionId(5)));
        final byte[] bytes = trace.toByteArray();
        // Split inside a packet, which waits for the rest
        final File db = importChannel(Arrays.copyOf(bytes, 20), Arrays.copyOfRange(bytes, 20, bytes.length));

        // The view comes first, then tracks as parent>id: device, process, context, then one queue
        // track per hw queue, 3 non-fragment and 4 fragment.
        assertEquals(List.of("Mali Timeline", "-1>0 Device 0", "0>1 PID 123", "1>2 Context 0x00000007",
                "2>3 Non-fragment Queue", "2>4 Fragment Queue"), AnalysisDatabaseFiles.readState(db).stream()
                        .filter(r -> r.kind == Kind.CAM_VIEW || r.kind == Kind.CAM_TRACK)
                        .map(r -> (r.kind == Kind.CAM_TRACK ? r.numbers[2] + ">" + r.numbers[3] + " " : "") + r.texts[0])
                        .collect(Collectors.toList()));
        // start: job, end, track, primary dependency: the fragment job waits for the vertex job of its submission
        assertEquals(List.of("1000:11,1050,3,-1", "2000:12,2080,4,11"),
                AnalysisDatabaseFiles.read(new File(db, AnalysisDatabaseFiles.camFile(0, 20220613))).stream()
                        .map(r -> r.timestamp + ":" + Arrays.stream(r.numbers, 0, 4).mapToObj(Long::toString)
                                .collect(Collectors.joining(",")))
                        .collect(Collectors.toList()));
    }

    @Test
    void aRenderStageOfAContextNeverInternedGoesUnderPidZero() throws Exception {
        final ByteArrayOutputStream trace = new ByteArrayOutputStream();
        trace.writeBytes("PERFETTO\n".getBytes(StandardCharsets.UTF_8));
        // Context 9 is never interned and queue 1 has no specification, so the tracks fall back to
        // PID 0 and Queue 0x1.
        packet(trace, TracePacket.newBuilder().setTimestamp(1_000_001_000).setGpuRenderStageEvent(GpuRenderStageEvent
                .newBuilder().setEventId(11).setDuration(50).setContext(9).setHwQueueIid(1)));
        assertEquals(List.of("-1>0 Device 0", "0>1 PID 0", "1>2 Context 0x00000009", "2>5 Queue 0x1"),
                AnalysisDatabaseFiles.readState(importChannel(trace.toByteArray())).stream()
                        .filter(r -> r.kind == Kind.CAM_TRACK)
                        .map(r -> r.numbers[2] + ">" + r.numbers[3] + " " + r.texts[0]).collect(Collectors.toList()));
    }

    @Test
    void aMalformedChunkGivesAWarningAndTheImportGoesOn() throws Exception {
        // The middle chunk's pid, 99999999999, is beyond the int range; that chunk yields one
        // warning and its value 8 is missing, while 7 and 9 still import.
        final File db = importChannel("FTRACE 1\napp-42 [000] ...1 1.250000: foo: val=7\n",
                "app-99999999999 [000] ...1 1.500000: foo: val=8\n", "app-42 [000] ...1 1.750000: foo: val=9\n");
        assertEquals(List.of("Malformed external data"), AnalysisDatabaseFiles.readState(db).stream()
                .filter(r -> r.kind == Kind.WARNING).map(r -> r.texts[0]).collect(Collectors.toList()));
        assertEquals(List.of("250000000:7", "750000000:9"), values(db).get("Foo_Value"));
    }

    /** The values of each counter series, by series key */
    private static Map<String, List<String>> values(File db) throws Exception {
        final Map<String, List<String>> values = new HashMap<>();
        for (Record record : AnalysisDatabaseFiles.readState(db)) {
            if (record.kind == Kind.SERIES) {
                values.put(record.texts[0], APCImportTest.values(db, (int) record.numbers[0]));
            }
        }
        return values;
    }

    /**
     * Uses fixed capture and db names inside the per-test TempDir, so it can run only once per
     * test.
     */
    private File importChannel(Object... chunks) throws Exception {
        final File capture = new File(dir, "capture");
        capture.mkdir();
        Files.writeString(new File(capture, CountersXml.FILE_NAME).toPath(), COUNTERS);
        try (APCCaptureFrameWriter writer = new APCCaptureFrameWriter(capture)) {
            APCImportTest.write(writer, new SummaryFrame(List.of(new SummaryFrame.SummaryMessage(1, 2,
                    APCImportTest.START, Map.of()))));
            for (Object chunk : chunks) {
                final byte[] data = chunk instanceof String ? ((String) chunk).getBytes(StandardCharsets.UTF_8)
                        : (byte[]) chunk;
                APCImportTest.write(writer, new ExternalFrame(List.of(new ExternalFrame.ExternalDataRecord(3, 0, data))));
            }
        }
        final File db = new File(dir, "db");
        APCImport.run(capture, db);
        return db;
    }

    private static void packet(ByteArrayOutputStream trace, TracePacket.Builder packet) throws Exception {
        // 0x0a is the protobuf key (1 << 3) | 2 of field 1 with the length-delimited wire type,
        // the packet field of a Trace message; writeDelimitedTo then writes the varint length and
        // the packet bytes.
        trace.write(0x0a);
        packet.build().writeDelimitedTo(trace);
    }
}
