package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.analysis.database.api.profiling.BacktraceSource;
import com.belbelio.streamline.analysis.database.api.profiling.IAnalysisCodeProfilingWriter;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseWriterFactoryV2;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseWriterStateTracker;
import com.belbelio.streamline.analysis.model.DeviceTypeCalculator;
import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.model.threads.IUniqueProcess;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.common.model.warnings.IWarnings;
import com.belbelio.streamline.report.model.topology.XmlClustersInfo;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Test support: an analysis database written by the import's database writers, from samples of one
 * thread "worker" (uid 7) of the process "/bin/app" (uid 9); and an aarch64 image with line info.
 */
public final class ImportedDatabase {
    public static final String A64_LIBC = "/usr/aarch64-linux-gnu/lib/libc.so.6";
    public static final String ARMHF_LIBC = "/usr/arm-linux-gnueabihf/lib/libc.so.6";

    private ImportedDatabase() {
    }

    /**
     * Writes the database; a sample is its time in ns, its backtrace source name ("" for periodic),
     * then its frames, leaf first, each an image path and a file offset.
     */
    public static void write(File db, Object[]... samples) throws Exception {
        db.mkdirs();
        ProcessingElementReferenceSet peSet = new ProcessingElementReferenceSet();
        AnalysisDatabaseWriterStateTracker tracker = new AnalysisDatabaseWriterStateTracker(db,
                new DeviceTypeCalculator(), List.of(), Set.of(), new IWarnings() {
                });
        AnalysisDatabaseWriterFactoryV2 factory = new AnalysisDatabaseWriterFactoryV2(tracker, peSet,
                new TIntObjectHashMap<>());
        IUniqueThread thread = proxy(IUniqueThread.class, 7, "worker");
        IAnalysisCodeProfilingWriter writer = factory.createCodeProfilingWriter();
        for (Object[] sample : samples) {
            int frames = (sample.length - 2) / 2;
            IExecutablePath[] paths = new IExecutablePath[frames];
            long[] offsets = new long[frames];
            for (int i = 0; i < frames; ++i) {
                paths[i] = IExecutablePath.createFromPath((String) sample[2 + 2 * i]);
                offsets[i] = ((Number) sample[3 + 2 * i]).longValue();
            }
            writer.consumeBacktrace(((Number) sample[0]).longValue(), BacktraceSource.ebs((String) sample[1]), thread,
                    paths, offsets);
        }
        factory.close();
        IUniqueProcess process = proxy(IUniqueProcess.class, 9, null);
        tracker.writeState(peSet, new TLongObjectHashMap<>(), Map.of(process, Set.of(thread)), 10_000_000, "capture",
                false, List.of(), Map.of(), new XmlClustersInfo(new TIntObjectHashMap<>(), new TIntIntHashMap()),
                new TLongObjectHashMap<>());
    }

    /** @return a process or thread of that uid, of the executable /bin/app */
    private static <T> T proxy(Class<T> type, int uid, String name) {
        return type.cast(Proxy.newProxyInstance(ImportedDatabase.class.getClassLoader(), new Class<?>[] { type },
                (p, m, a) -> switch (m.getName()) {
                case "getUID", "hashCode", "getOriginalID" -> uid;
                case "equals" -> p == a[0];
                case "getName" -> name;
                case "getExecutablePath" -> IExecutablePath.createFromPath("/bin/app");
                case "isIgnored", "isIdle", "isKernel" -> false;
                case "getVmUID", "getEarliestSeenTimestamp", "getLastSeenTimestamp" -> 0L;
                default -> null;
                }));
    }

    /**
     * Assembles, with line info, dir/work.s into the aarch64 library dir/libwork.so: its function
     * "work" is at 0x198, lines 5 to 7 at 0x198, 0x19c and 0x1a0.
     */
    public static File assembleA64Library(File dir) throws Exception {
        File source = new File(dir, "work.s");
        Files.writeString(source.toPath(), "\t.text\n\t.globl\twork\n\t.type\twork, %function\nwork:\n"
                + "\tadd\tx0, x0, #1\n\tadd\tx0, x0, #2\n\tret\n\t.size\twork, .-work\n");
        File object = new File(dir, "work.o");
        File library = new File(dir, "libwork.so");
        run(dir, "aarch64-linux-gnu-as", "-g", "-o", object.getPath(), source.getPath());
        run(dir, "aarch64-linux-gnu-ld", "-shared", "-o", library.getPath(), object.getPath());
        return library;
    }

    private static void run(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed");
        }
    }
}
