/*
 * Collects the counter series, SPE capture records, CAM views and tracks, and warnings during
 * writing, then writes them with the capture-wide state that writeState is given into the database
 * folder. Series get dense indices in first-met order, shared through seriesIndices; a series'
 * counter record, when one is registered, is kept beside its index. The constructor registers the
 * static series first, so they take indices 0 to n-1 in collection order. writeState must come
 * last: it writes the STATE records and the COUNTERS XML, and closes both before
 * InstructionCounterWriter reads the folder back.
 */
package com.belbelio.streamline.analysis.database.stream.factory;

import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles.Kind;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles.RecordWriter;
import com.belbelio.streamline.analysis.database.stream.icounter.InstructionCounterWriter;
import com.belbelio.streamline.analysis.model.DeviceTypeCalculator;
import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.analysis.model.IVirtualMachineProperties;
import com.belbelio.streamline.analysis.model.KernelSymbol;
import com.belbelio.streamline.analysis.model.StaticCounterSeriesKey;
import com.belbelio.streamline.analysis.model.threads.IUniqueProcess;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.SpeCaptureRecord;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.common.model.warnings.IWarnings;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.jni.common.WarningItem;
import com.belbelio.streamline.report.model.pe.ProcessingElementDescriptor;
import com.belbelio.streamline.report.model.topology.IClustersInfo;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Collects what the capture tells beside the writers' records (counter series, CAM views and
 * tracks, warnings) and writes it with the capture-wide state into the database folder's
 * {@link AnalysisDatabaseFiles#STATE} and {@link AnalysisDatabaseFiles#COUNTERS}. Each counter series
 * has an index, in the order the series are first met; its writers' files are named by it.
 */
public final class AnalysisDatabaseWriterStateTracker {
    private final @NonNull File dbDirectory;
    /**
     * Insertion-ordered, so iterating it visits series in index order; both the SERIES records and
     * the counter XML rely on that.
     */
    private final @NonNull Map<@NonNull ICounterSeriesKey, @NonNull Integer> seriesIndices = new LinkedHashMap<>();
    /**
     * Holds only series registered with a record; a series met only through getSeriesIndex has an
     * index here but no entry.
     */
    private final @NonNull Map<@NonNull ICounterSeriesKey, @NonNull CounterRecord> counterRecords = new HashMap<>();
    /**
     * Keyed by each record's getKey; a later record with the same key replaces the earlier one.
     */
    private final @NonNull TIntObjectMap<SpeCaptureRecord> speCaptureRecords = new TIntObjectHashMap<>();
    /**
     * Kept in call order and written unchanged after the SPE captures.
     */
    private final @NonNull List<AnalysisDatabaseFiles.@NonNull Record> camRecords = new ArrayList<>();
    private final @NonNull List<@NonNull WarningItem> warnings = new ArrayList<>();

    /**
     * Static series are registered before any other caller can ask for an index, so with three of
     * them they get 0, 1 and 2 in iteration order.
     */
    public AnalysisDatabaseWriterStateTracker(@NonNull File dbDirectory, @NonNull DeviceTypeCalculator deviceTypeCalculator,
            @NonNull Collection<@NonNull StaticCounterSeriesKey> staticCounterSeries,
            @NonNull Set<@NonNull SpeCaptureRecord> speCaptureRecords, @NonNull IWarnings warnings) {
        this.dbDirectory = dbDirectory;
        for (StaticCounterSeriesKey key : staticCounterSeries) {
            addDynamicOrKernelAnnotationCounterRecord(key, key.getCounterRecord());
        }
        for (SpeCaptureRecord record : speCaptureRecords) {
            this.speCaptureRecords.put(record.getKey(), record);
        }
    }

    @NonNull
    File getDbDirectory() {
        return dbDirectory;
    }

    /**
     * @return the index of the series, given to it when first met
     */
    int getSeriesIndex(@NonNull ICounterSeriesKey key) {
        // The next index is the map's size before insertion: the first key gets 0 and the second
        // gets 1. Asking again for a known key returns its stored index and leaves the map
        // unchanged.
        return seriesIndices.computeIfAbsent(key, k -> Integer.valueOf(seriesIndices.size())).intValue();
    }

    @Nullable
    SpeCaptureRecord getSpeCaptureRecord(int key) {
        return speCaptureRecords.get(key);
    }

    /**
     * Registers a series with its record; the first record of a series is kept.
     */
    public void addDynamicOrKernelAnnotationCounterRecord(@NonNull ICounterSeriesKey key,
            @NonNull CounterRecord record) {
        // Called only for its side effect, so the series gets an index even when it already has a
        // record.
        getSeriesIndex(key);
        counterRecords.putIfAbsent(key, record);
    }

    public void trackCAMTrack(long vmUID, int viewUID, int parentTrack, int trackUID,
            @NonNull String name) {
        // The numbers hold VM, view, parent track and track in that order; Kind.CAM_TRACK
        // separates these from view records, which carry only VM and view.
        camRecords.add(new AnalysisDatabaseFiles.Record(Kind.CAM_TRACK, 0, null, -1,
                new long[] { vmUID, viewUID, parentTrack, trackUID }, new String[] { name }, null));
    }

    public void trackCAMView(long vmUID, int viewUID, @NonNull String name) {
        camRecords.add(new AnalysisDatabaseFiles.Record(Kind.CAM_VIEW, 0, null, -1, new long[] { vmUID, viewUID },
                new String[] { name }, null));
    }

    public void warning(@NonNull WarningItem warning) {
        warnings.add(warning);
    }

    /**
     * A missing start or end timestamp is stored as -1, so every PROCESS and THREAD record has the
     * same number of numeric fields.
     */
    private static long time(@Nullable Long timestamp) {
        return timestamp == null ? -1 : timestamp.longValue();
    }

    /**
     * Writes the capture-wide state: the capture, the VMs, the processes with their threads, the
     * counter series, the SPE captures, the CAM views and tracks, the warnings, the CPUs in their
     * sorted order with their clusters, the clusters and the kernel symbols; then, from these and the
     * samples, the code-profiling files ({@link InstructionCounterWriter}).
     */
    public void writeState(@NonNull ProcessingElementReferenceSet peReferenceSet,
            @NonNull TLongObjectMap<IVirtualMachineProperties> vmProperties,
            @NonNull Map<@NonNull IUniqueProcess, @NonNull Set<@NonNull IUniqueThread>> processes, long duration,
            @NonNull String captureName, boolean hasApplicationTracingMode,
            @NonNull List<@NonNull ProcessingElementReference> sortedCpus,
            @NonNull Map<@NonNull ProcessingElementReference, @NonNull ProcessingElementDescriptor> peProperties,
            @NonNull IClustersInfo clustersInfo, @NonNull TLongObjectMap<List<@NonNull KernelSymbol>> kernelSymbolsByVm)
            throws IOException {
        // try-with-resources closes STATE before COUNTERS is opened. It is also closed before
        // InstructionCounterWriter.write, which reads these records back.
        try (RecordWriter out = new RecordWriter(new File(dbDirectory, AnalysisDatabaseFiles.STATE))) {
            // The only numeric field is the tracing-mode flag as 1 or 0; the duration goes in the
            // time slot.
            out.write(Kind.CAPTURE, duration, null, -1, new long[] { hasApplicationTracingMode ? 1 : 0 }, captureName);
            final long[] vms = vmProperties.keys();
            // Sorting the trove keys makes the VM order the same on every run; the map's own
            // iteration order is not sorted.
            Arrays.sort(vms);
            for (long vm : vms) {
                out.write(Kind.VM, 0, null, -1, new long[] { vm, vmProperties.get(vm).getVmEndTimestamp() });
            }
            final List<@NonNull IUniqueProcess> sortedProcesses = new ArrayList<>(processes.keySet());
            // Each process is followed directly by its threads.
            // InstructionCounterWriter.writeCounts relies on a process record coming before its
            // threads when it looks up the process of a thread.
            sortedProcesses.sort(Comparator.comparingInt(IUniqueProcess::getUID));
            for (IUniqueProcess process : sortedProcesses) {
                // Field order matters to readers. numbers[0] is the UID and numbers[1] the
                // original ID; texts[0] is the executable path. writeCounts uses these to name
                // processes and to find the main thread.
                out.write(Kind.PROCESS, 0, null, -1, new long[] { process.getUID(), process.getOriginalID(),
                        process.getVmUID(), time(process.getStartTimestamp()), time(process.getEndTimestamp()),
                        process.getEarliestSeenTimestamp(), process.getLastSeenTimestamp(), process.isIgnored() ? 1 : 0 },
                        AnalysisDatabaseFiles.path(process.getExecutablePath()));
                final List<@NonNull IUniqueThread> threads = new ArrayList<>(processes.get(process));
                threads.sort(Comparator.comparingInt(IUniqueThread::getUID));
                for (IUniqueThread thread : threads) {
                    // Bit flags: idle 1, kernel 2, ignored 4. For example, an idle, ignored,
                    // non-kernel thread gets 1 | 4 = 5.
                    final int flags = (thread.isIdle() ? 1 : 0) | (thread.isKernel() ? 2 : 0) | (thread.isIgnored() ? 4 : 0);
                    // The thread UID goes in the record's thread slot; numbers[0] links the thread
                    // to its process's UID.
                    out.write(Kind.THREAD, 0, null, thread.getUID(), new long[] { process.getUID(),
                            thread.getOriginalID(), thread.getVmUID(), time(thread.getStartTimestamp()),
                            time(thread.getEndTimestamp()), thread.getEarliestSeenTimestamp(),
                            thread.getLastSeenTimestamp(), flags }, thread.getName(), AnalysisDatabaseFiles.path(thread.getExecutablePath()));
                }
            }
            // Every indexed series is listed here, including those without a counter record, by
            // its key's toString.
            for (Map.Entry<@NonNull ICounterSeriesKey, @NonNull Integer> series : seriesIndices.entrySet()) {
                out.write(Kind.SERIES, 0, null, -1, new long[] { series.getValue().intValue() }, series.getKey().toString());
            }
            for (SpeCaptureRecord record : speCaptureRecords.valueCollection()) {
                out.write(Kind.SPE_CAPTURE, 0, null, -1, new long[] { record.getKey() }, record.getId());
            }
            for (AnalysisDatabaseFiles.Record record : camRecords) {
                out.write(record);
            }
            for (WarningItem warning : warnings) {
                out.write(Kind.WARNING, 0, null, -1, new long[0], warning.getTitle(), warning.getDescription());
            }
            // The CPU's position in sortedCpus is written as its index and is the index passed to
            // getClusterIndex. Without clusters the cluster field is -1; a CPU without a
            // descriptor gets cpuid -1 and no name.
            for (int i = 0; i < sortedCpus.size(); ++i) {
                final ProcessingElementDescriptor descriptor = peProperties.get(sortedCpus.get(i));
                out.write(Kind.CPU, 0, sortedCpus.get(i), -1, new long[] { i,
                        clustersInfo.hasClusters() ? clustersInfo.getClusterIndex(i) : -1,
                        descriptor == null ? -1 : descriptor.cpuid }, descriptor == null ? null : descriptor.name);
            }
            // Cluster IDs are sorted the same way as the VMs, for a stable order.
            final int[] clusters = clustersInfo.getClusterNames().keys();
            Arrays.sort(clusters);
            for (int cluster : clusters) {
                out.write(Kind.CLUSTER, 0, null, -1, new long[] { cluster }, clustersInfo.getClusterNames().get(cluster));
            }
            final long[] symbolVms = kernelSymbolsByVm.keys();
            Arrays.sort(symbolVms);
            for (long vm : symbolVms) {
                // Within a VM, symbols keep their list order; only the VMs are sorted.
                for (KernelSymbol symbol : kernelSymbolsByVm.get(vm)) {
                    out.write(Kind.KERNEL_SYMBOL, 0, null, -1, new long[] { vm, symbol.address, symbol.type },
                            symbol.name, symbol.module);
                }
            }
        }
        // COUNTERS carries one element per series that has a record, in index order, tagged with
        // that index. Series without a record are skipped here but still appear as SERIES records
        // in STATE.
        try (XMLGenerator xml = XMLGenerator.create(new File(dbDirectory, AnalysisDatabaseFiles.COUNTERS))) {
            xml.startDocument();
            xml.startTag(AnalysisDatabaseFiles.TAG_COUNTERS);
            for (Map.Entry<@NonNull ICounterSeriesKey, @NonNull Integer> series : seriesIndices.entrySet()) {
                final CounterRecord record = counterRecords.get(series.getKey());
                if (record != null) {
                    xml.startTag(AnalysisDatabaseFiles.TAG_COUNTER);
                    xml.addAttribute(AnalysisDatabaseFiles.ATTR_SERIES_INDEX, series.getValue().intValue());
                    record.write(xml);
                    xml.endTag();
                }
            }
            xml.endTag();
            xml.endDocument();
        }
        // Runs after both files are closed, because it reads the samples and these STATE records
        // back from the folder.
        InstructionCounterWriter.write(dbDirectory);
    }
}
