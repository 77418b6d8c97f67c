package com.belbelio.streamline.protocol.capture.apc.pass_two;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbelio.streamline.analysis.database.api.profiling.IBacktraceSource;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles.Kind;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles.Record;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseWriterFactoryV2;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseWriterStateTracker;
import com.belbelio.streamline.analysis.model.DeviceTypeCalculator;
import com.belbelio.streamline.analysis.model.StaticCounterSeriesKey;
import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.model.threads.IUniqueProcess;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.common.model.warnings.IWarnings;
import com.belbelio.streamline.protocol.capture.apc.pass_two.cam.ICAMViewTracker;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorPerVirtualMachineProtocolEventConsumer.SchedulerSwitchReason;
import com.belbelio.streamline.report.model.pe.ProcessingElementDescriptor;
import com.belbelio.streamline.report.model.topology.XmlClustersInfo;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GatorPassTwoForAnalysisEventStreamDatabaseWriterTest {
    @Test
    void eventsWrittenThroughTheFactoryReadBack(@TempDir File dir) throws Exception {
        final ProcessingElementReferenceSet peSet = new ProcessingElementReferenceSet();
        final ProcessingElementReference cpu = peSet.get(DeviceType.CPU, 0, 0);
        final CounterRecord cycles = new CounterRecord("c", "Cortex-A53", "Cycles", "", null);
        cycles.setKey(5);
        final StaticCounterSeriesKey cyclesKey = new StaticCounterSeriesKey(cycles);
        final AnalysisDatabaseWriterStateTracker tracker = new AnalysisDatabaseWriterStateTracker(dir,
                new DeviceTypeCalculator(), List.of(cyclesKey), Set.of(), new IWarnings() {
                });
        final AnalysisDatabaseWriterFactoryV2 factory = new AnalysisDatabaseWriterFactoryV2(tracker, peSet,
                new TIntObjectHashMap<>());
        final LinuxThreadTrackerUniqueThread thread = new LinuxThreadTrackerUniqueThread(0, 5, t -> 7, 1234);
        thread.setProcess(thread);
        thread.mmap(0x100, 0x1000, 0x1000, IExecutablePath.createFromPath("/bin/app"));
        final ICAMViewTracker views = new ICAMViewTracker() {
            @Override
            public void camTrack(int viewUID, int parentTrack, int trackUID, String name) {
            }

            @Override
            public void camView(int viewUID, String name) {
            }
        };
        final GatorPassTwoForAnalysisEventStreamDatabaseWriter writer = new GatorPassTwoForAnalysisEventStreamDatabaseWriter(
                0, 1000, false, peSet, new LinuxThreadTrackerUniqueThread(0, 0, t -> 1, 0),
                tracker::addDynamicOrKernelAnnotationCounterRecord, views, tracker::warning, factory);

        writer.absoluteBacktrace(10, IBacktraceSource.PERIODIC_SAMPLES, cpu, thread, new long[] { 0x1010, 0x9999 });
        writer.schedSwitch(20, cpu, thread, SchedulerSwitchReason.CONTENTION);
        writer.counter(cyclesKey, 30, cpu, thread, 42);
        writer.close();
        factory.close();
        final IUniqueProcess process = (IUniqueProcess) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IUniqueProcess.class }, (p, m, a) -> switch (m.getName()) {
                case "getUID", "hashCode" -> 9;
                case "getOriginalID" -> 1234;
                case "equals" -> p == a[0];
                case "isIgnored" -> false;
                case "getVmUID", "getEarliestSeenTimestamp", "getLastSeenTimestamp" -> 0L;
                default -> null;
                });
        tracker.writeState(peSet, new TLongObjectHashMap<>(), Map.of(process, Set.of(thread)), 1000, "capture",
                false, List.of(cpu), Map.of(cpu, new ProcessingElementDescriptor(0xd03, "Cortex-A53")),
                new XmlClustersInfo(new TIntObjectHashMap<>(), new TIntIntHashMap()), new TLongObjectHashMap<>());

        // The mapped frame is an offset in its image, the other keeps its address.
        final Record sample = AnalysisDatabaseFiles.readSamples(dir).get(0);
        assertEquals(7, sample.thread);
        assertArrayEquals(new long[] { 0x110, 0x9999 }, sample.numbers);
        assertArrayEquals(new String[] { "", "/bin/app", null }, sample.texts);
        final Record sched = AnalysisDatabaseFiles.read(new File(dir, AnalysisDatabaseFiles.SCHEDULER)).get(0);
        assertEquals(List.of(Kind.SCHED_SWITCH, 20L, cpu, 7, 1L),
                List.of(sched.kind, sched.timestamp, sched.pe, sched.thread, sched.numbers[0]));
        // A counter counted per CPU keeps no thread.
        final Record value = AnalysisDatabaseFiles.read(new File(dir, AnalysisDatabaseFiles.counterFile(0))).get(0);
        assertEquals(List.of(30L, -1, 42L), List.of(value.timestamp, value.thread, value.numbers[0]));
        assertEquals(5, AnalysisDatabaseFiles.readCounterRecords(dir).get(0).getKey());
        final Record threadRecord = AnalysisDatabaseFiles.readState(dir).stream().filter(r -> r.kind == Kind.THREAD)
                .findFirst().get();
        assertEquals(List.of(7, 9L, 1234L), List.of(threadRecord.thread, threadRecord.numbers[0], threadRecord.numbers[1]));
    }
}
