/*
 * Runs a whole import in three stages over one capture folder. Pass one scans every frame and
 * builds per-VM state and a frame index. Each external channel's messages are then resolved into
 * frame addresses with that VM's timestamp mapper, and pass two writes the database from all of
 * it. Pass one, a shared frame loader and a temporary aux directory live for the whole call. The
 * per-VM external states are closed before pass two starts, and the aux directory is deleted last,
 * after try-with-resources has already closed pass one's side files.
 */
package com.belbelio.streamline.protocol.capture.apc;

import com.belbelio.streamline.analysis.model.DeviceTypeCalculator;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.CountersXml;
import com.belbelio.streamline.common.model.counters.SpeCaptureRecord;
import com.belbelio.streamline.common.model.warnings.IWarnings;
import com.belbelio.streamline.common.xml.pmus.EventsAndPmusXml;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrameLoader;
import com.belbelio.streamline.protocol.capture.apc.pass_one.APCPassOne;
import com.belbelio.streamline.protocol.capture.apc.pass_two.APCPassTwo;
import com.belbelio.streamline.protocol.capture.apc.pass_two.ExternalAPCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.pass_two.ExternalFramePassTwoIndexGenerator;
import com.belbelio.streamline.protocol.capture.apc.pass_two.ExternalProtocolPassTwoState;
import com.belbelio.streamline.protocol.capture.apc.protocol.DelayProcessingException;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.ExternalProtocolChannel;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.ExternalProtocols;
import com.belbelio.streamline.protocol.misc.AttachedApkEntries;
import com.belbelio.streamline.protocol.capture.apc.time.ITimestampMapper;
import com.belbelio.streamline.protocol.misc.StaticCounterSerieses;
import com.belbelio.utils.function.IThrowingFunction;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Imports a capture folder into an analysis database folder: pass one reads the frames, the
 * external channels are indexed by time, and pass two writes the database.
 */
public final class APCImport {
    private APCImport() {
    }

    /**
     * The capture's counters are the counter records beside its frames ({@link CountersXml}); a
     * counter that names one of the catalogue's SPE descriptions is an SPE capture.
     */
    public static void run(@NonNull File captureFolder, @NonNull File databaseFolder) throws IOException {
        final File countersFile = new File(captureFolder, CountersXml.FILE_NAME);
        // A capture without the counters file imports with no counters rather than failing.
        final List<@NonNull CounterRecord> counters = countersFile.isFile() ? CountersXml.read(countersFile)
                : new ArrayList<>();
        final Set<@NonNull SpeCaptureRecord> speCaptureRecords = new HashSet<>();
        final Set<String> speIds = EventsAndPmusXml.BUILT_IN_EVENTS.getAllSpeTargetDescriptions().keySet();
        for (CounterRecord counter : counters) {
            if (speIds.contains(counter.getCounter())) {
                speCaptureRecords.add(new SpeCaptureRecord(counter.getKey(), counter.getCounter()));
            }
        }
        // Holds pass one's perf aux side files; it must outlive pass two, so it is removed only in
        // the outer finally.
        final File auxDirectory = Files.createTempDirectory("apc-aux").toFile();
        // Both resources close before the outer finally runs, so the aux side files are closed by
        // the time their directory is deleted.
        try (APCPassOne passOne = new APCPassOne(captureFolder, auxDirectory);
                APCFrameLoader loader = new APCFrameLoader()) {
            // Must run before any getter below, since every later step reads what it collected.
            passOne.run();
            final TLongObjectMap<APCPassOne.APCPassOnePerVmState> vmStates = passOne.getVmStates();
            final StaticCounterSerieses serieses = new StaticCounterSerieses(counters,
                    passOne.getClustersInfo().getClusterNames(), speCaptureRecords);
            final TLongObjectMap<ExternalProtocolPassTwoState> externalStates = new TLongObjectHashMap<>();
            final SortedMap<@NonNull ExternalProtocolChannel, @NonNull ExternalAPCFrameAddress @NonNull []> externalIndex =
                    new TreeMap<>();
            boolean appTracing = false;
            try {
                for (long vmUID : vmStates.keys()) {
                    final APCPassOne.APCPassOnePerVmState state = vmStates.get(vmUID);
                    // Application tracing is on for the whole capture if any one VM's perf
                    // attributes inherit into children.
                    appTracing |= state.isApplicationTracingMode();
                    // One state per VM that pass one saw, all sharing the capture-wide processing
                    // element set and counter series.
                    externalStates.put(vmUID, new ExternalProtocolPassTwoState(vmUID, state.getTimestampMapper(),
                            state.getPerfProtocolStateTracker(), passOne.getProcessingElementReferenceSet(), serieses));
                }
                // Yields, per external channel, a function that turns a timestamp mapper into that
                // channel's frame addresses; frames are read through the shared loader and VM
                // states are looked up by UID.
                final SortedMap<@NonNull ExternalProtocolChannel, @NonNull IThrowingFunction<@NonNull ITimestampMapper, @NonNull ExternalAPCFrameAddress @Nullable [], DelayProcessingException>> mappers =
                        new ExternalFramePassTwoIndexGenerator(loader::load, externalStates::get)
                        .forAll(passOne.getFrameIndex().createExternalMessages(), vmUID -> (clock, time) -> {
                        }, channel -> {
                        }, true);
                for (Map.Entry<@NonNull ExternalProtocolChannel, @NonNull IThrowingFunction<@NonNull ITimestampMapper, @NonNull ExternalAPCFrameAddress @Nullable [], DelayProcessingException>> entry : mappers
                        .entrySet()) {
                    // Each channel is resolved with the timestamp mapper of the VM named in its
                    // key.
                    final ExternalAPCFrameAddress[] addresses = entry.getValue()
                            .apply(vmStates.get(entry.getKey().vmUID).getTimestampMapper());
                    // A null result leaves the channel out of the index, so pass two sees only
                    // channels that resolved.
                    if (addresses != null) {
                        externalIndex.put(entry.getKey(), addresses);
                    }
                }
            } finally {
                // Closed even when indexing throws; pass two is not given these states, only the
                // index built from them.
                for (ExternalProtocolPassTwoState state : externalStates.valueCollection()) {
                    state.close();
                }
            }
            // Pass two gets everything pass one learned plus the external index; the duration
            // passed is the latest VM end.
            try (APCPassTwo passTwo = new APCPassTwo(databaseFolder, captureFolder.getName(), false, appTracing,
                    false, false, passOne.getDuration(), new DeviceTypeCalculator(), speCaptureRecords, counters,
                    passOne.getProcessingElementReferenceSet(), passOne.getProcessingElementProperties(),
                    passOne.getClustersInfo(), vmStates, passOne.getFrameIndex(),
                    passOne.getProtocolVersionPassAdapter(), ExternalProtocols::get, new IWarnings() {
                    }, new AttachedApkEntries(Collections.emptyMap()), true, externalIndex)) {
                passTwo.run();
            }
        } finally {
            try (Stream<Path> files = Files.walk(auxDirectory.toPath())) {
                // Reverse path order puts each entry before its parent directory, e.g. apc-aux/x
                // is deleted before apc-aux, so each directory is empty when its turn comes;
                // failed deletes are ignored.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }
}
