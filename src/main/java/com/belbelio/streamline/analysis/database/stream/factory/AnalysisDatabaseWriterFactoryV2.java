/*
 * Turns each writer the IAnalysisWriterFactoryV2 API asks for into a lambda or small anonymous
 * class. Each maps its arguments onto one Record kind and appends the record through a
 * RecordWriter. file caches one RecordWriter per file name in the state tracker's folder. Every
 * writer aimed at the same file therefore shares one stream, and each file is opened and emptied
 * only once. close must come after every writer is done, as it closes all cached streams.
 */
package com.belbelio.streamline.analysis.database.stream.factory;

import com.belbelio.streamline.analysis.database.api.IAnalysisWriterFactoryV2;
import com.belbelio.streamline.analysis.database.api.activity.IAnalysisActivityWriter;
import com.belbelio.streamline.analysis.database.api.annotations.AnnotationTextGroupChannelIdentifier;
import com.belbelio.streamline.analysis.database.api.annotations.IAnalysisAnnotationsWriter;
import com.belbelio.streamline.analysis.database.api.cam.IAnalysisCAMWriter;
import com.belbelio.streamline.analysis.database.api.counters.IAnalysisHardwareCounterWriter;
import com.belbelio.streamline.analysis.database.api.icounter.spe.ISpeCounterValueConsumer;
import com.belbelio.streamline.analysis.database.api.icounter.spe.ISpeEventsInstructionCounterConsumer;
import com.belbelio.streamline.analysis.database.api.idle.IAnalysisIdleStateWriter;
import com.belbelio.streamline.analysis.database.api.profiling.IAnalysisCodeProfilingWriter;
import com.belbelio.streamline.analysis.database.api.scheduler.IAnalysisSchedulerTraceWriter;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles.Kind;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles.Record;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles.RecordWriter;
import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.analysis.model.StaticCounterSeriesKey;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.utils.function.Throwing;

import gnu.trove.map.TByteObjectMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TByteObjectHashMap;
import gnu.trove.set.TLongSet;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Writes each kind of record into its file of the database folder ({@link AnalysisDatabaseFiles}).
 * The writers of one file share it, so the writers that each VM asks for write into the same files.
 * Closing the factory closes every file.
 */
public final class AnalysisDatabaseWriterFactoryV2 implements IAnalysisWriterFactoryV2 {
    /** SPE counter packets carry a 3-bit index */
    private static final int SPE_COUNTER_INDICES = 8;

    /**
     * Supplies the folder, the series indices and the SPE capture records that name the files and
     * decide which SPE keys get writers.
     */
    private final @NonNull AnalysisDatabaseWriterStateTracker stateTracker;
    /**
     * Read only by createCounterWriter, to decide whether a counter value keeps its thread.
     */
    private final @NonNull TIntObjectMap<TLongSet> countersAttributableByTid;
    /**
     * Open streams by file name, filled lazily by file and closed together by close.
     */
    private final @NonNull Map<@NonNull String, @NonNull RecordWriter> files = new HashMap<>();

    /**
     * @param countersAttributableByTid by perf key, the VMs whose values of that counter belong to
     *            the thread they are given with
     */
    public AnalysisDatabaseWriterFactoryV2(@NonNull AnalysisDatabaseWriterStateTracker stateTracker,
            @NonNull ProcessingElementReferenceSet peReferenceSet,
            @NonNull TIntObjectMap<TLongSet> countersAttributableByTid) {
        this.stateTracker = stateTracker;
        this.countersAttributableByTid = countersAttributableByTid;
    }

    /**
     * Opens the stream for name on first use and returns the same stream afterwards, so two
     * writers of one kind append to one file in call order.
     */
    private @NonNull RecordWriter file(@NonNull String name) throws IOException {
        RecordWriter result = files.get(name);
        if (result == null) {
            // Resolved against the folder the state tracker reports when the file is first asked
            // for.
            result = new RecordWriter(new File(stateTracker.getDbDirectory(), name));
            files.put(name, result);
        }
        return result;
    }

    @Override
    public @NonNull IAnalysisCodeProfilingWriter createCodeProfilingWriter() throws IOException {
        final RecordWriter out = file(AnalysisDatabaseFiles.SAMPLES);
        return (timestamp, source, thread, paths, offsetsOrAddresses) -> {
            // Slot 0 holds the source name and slot i + 1 the path of frame i; for example, two
            // frames give three texts, with a null path for an address frame.
            final String[] texts = new String[paths.length + 1];
            texts[0] = source.getName();
            for (int i = 0; i < paths.length; ++i) {
                texts[i + 1] = AnalysisDatabaseFiles.path(paths[i]);
            }
            // The record is encoded at once into the stream's buffer, so the caller may reuse its
            // arrays after the call returns.
            out.write(Kind.SAMPLE, timestamp, null, thread.getUID(), offsetsOrAddresses, texts);
        };
    }

    @Override
    public @NonNull IAnalysisIdleStateWriter createIdleStateWriter() throws IOException {
        final RecordWriter out = file(AnalysisDatabaseFiles.IDLE);
        // Idle records carry no thread, so -1; the state goes in as its ordinal, for example IDLE
        // as 1.
        return (pe, timestamp, state) -> out.write(Kind.IDLE, timestamp, pe, -1, new long[] { state.ordinal() });
    }

    @Override
    public @NonNull IAnalysisSchedulerTraceWriter createSchedulerTraceWriter() throws IOException {
        final RecordWriter out = file(AnalysisDatabaseFiles.SCHEDULER);
        return new IAnalysisSchedulerTraceWriter() {
            @Override
            public void consumeSchedSwitch(@NonNull ProcessingElementReference pe, @NonNull IUniqueThread thread,
                    long timestamp, int state) throws IOException {
                // state is stored unchanged as the single number.
                out.write(Kind.SCHED_SWITCH, timestamp, pe, thread.getUID(), new long[] { state });
            }

            @Override
            public void consumeSchedFree(@NonNull IUniqueThread thread, long timestamp) throws IOException {
                // A free has no processing element, only the thread and time.
                out.write(Kind.SCHED_FREE, timestamp, null, thread.getUID(), new long[0]);
            }
        };
    }

    @Override
    public @NonNull IAnalysisAnnotationsWriter createAnnotationsWriter() throws IOException {
        final RecordWriter out = file(AnalysisDatabaseFiles.ANNOTATIONS);
        return new IAnalysisAnnotationsWriter() {
            @Override
            public void consumeAnnotationMarker(@NonNull IUniqueThread thread, long timestamp, int colour,
                    @NonNull String text) throws IOException {
                // The colour widens to long, and the text is the only text.
                out.write(Kind.MARKER, timestamp, null, thread.getUID(), new long[] { colour }, text);
            }

            @Override
            public void consumeAnnotationText(@NonNull IUniqueThread thread, long timestamp,
                    @NonNull AnnotationTextGroupChannelIdentifier channel, int colour, @NonNull String text)
                    throws IOException {
                // The channel is flattened to its kind ordinal, thread uid and id; its title is
                // the second text, null for a USER channel.
                out.write(Kind.TEXT, timestamp, null, thread.getUID(),
                        new long[] { colour, channel.kind.ordinal(), channel.threadUID, channel.id }, text,
                        channel.title);
            }

            @Override
            public void consumeAnnotationNameChannel(@NonNull IUniqueThread thread, long timestamp,
                    @NonNull AnnotationTextGroupChannelIdentifier channel,
                    @NonNull AnnotationTextGroupChannelIdentifier group, @NonNull String name) throws IOException {
                // Channel numbers come first and group numbers second, and the titles follow the
                // name in the same order; a reader splits the six numbers into two threes.
                out.write(Kind.NAME_CHANNEL, timestamp, null, thread.getUID(),
                        new long[] { channel.kind.ordinal(), channel.threadUID, channel.id, group.kind.ordinal(),
                                group.threadUID, group.id },
                        name, channel.title, group.title);
            }

            @Override
            public void consumeAnnotationNameGroup(@NonNull IUniqueThread thread, long timestamp,
                    @NonNull AnnotationTextGroupChannelIdentifier group, @NonNull String name) throws IOException {
                // Same group layout as the second half of NAME_CHANNEL.
                out.write(Kind.NAME_GROUP, timestamp, null, thread.getUID(),
                        new long[] { group.kind.ordinal(), group.threadUID, group.id }, name, group.title);
            }

            @Override
            public void consumeAnnotationVisual(@NonNull IUniqueThread thread, long timestamp, @NonNull String text,
                    byte @NonNull [] image) throws IOException {
                // Built as a full Record because the write shortcut always leaves data null, while
                // here the image bytes must go into data.
                out.write(new Record(Kind.VISUAL, timestamp, null, thread.getUID(), new long[0],
                        new String[] { text }, image));
            }
        };
    }

    @Override
    public @NonNull IAnalysisActivityWriter createActivityWriter(@NonNull ICounterSeriesKey key) throws IOException {
        // The state tracker's series index names the file, so keys that share an index share one
        // file.
        final RecordWriter out = file(AnalysisDatabaseFiles.activityFile(stateTracker.getSeriesIndex(key)));
        return new IAnalysisActivityWriter() {
            @Override
            public void consumeActivityStop(@NonNull ProcessingElementReference pe, long timestamp, int activity)
                    throws IOException {
                // A stop carries no thread, so -1.
                out.write(Kind.ACTIVITY_STOP, timestamp, pe, -1, new long[] { activity });
            }

            @Override
            public void consumeActivitySwitch(@NonNull ProcessingElementReference pe, @Nullable IUniqueThread thread,
                    long timestamp, int activity, int reason) throws IOException {
                // A missing thread is stored as -1.
                out.write(Kind.ACTIVITY_SWITCH, timestamp, pe, thread == null ? -1 : thread.getUID(),
                        new long[] { activity, reason });
            }

            @Override
            public void consumeActivityFree(@NonNull IUniqueThread thread, long timestamp) throws IOException {
                // A free carries no processing element.
                out.write(Kind.ACTIVITY_FREE, timestamp, null, thread.getUID(), new long[0]);
            }
        };
    }

    /**
     * The values keep their thread for a thread counter, or for a perf counter that counts per
     * thread on the thread's VM; else they belong to their processing element alone.
     */
    @Override
    public @NonNull IAnalysisHardwareCounterWriter createCounterWriter(@NonNull ICounterSeriesKey key)
            throws IOException {
        // The file is picked by series index, as for activities.
        final RecordWriter out = file(AnalysisDatabaseFiles.counterFile(stateTracker.getSeriesIndex(key)));
        // Only static keys carry a CounterRecord to look up; for other keys the set stays null, so
        // their values keep a thread only as thread counters.
        final TLongSet attributableVms = (key instanceof StaticCounterSeriesKey)
                ? countersAttributableByTid.get(((StaticCounterSeriesKey) key).getCounterRecord().getKey())
                : null;
        return (pe, timestamp, thread, value) -> {
            // Example: a non-thread counter whose perf key maps to VMs {1} keeps the uid of a
            // thread on VM 1, but stores -1 for a thread on VM 2.
            final boolean keepThread = thread != null
                    && (key.isThreadCounter() || (attributableVms != null && attributableVms.contains(thread.getVmUID())));
            out.write(Kind.COUNTER_VALUE, timestamp, pe, keepThread ? thread.getUID() : -1, new long[] { value });
        };
    }

    @Override
    public @NonNull IAnalysisCAMWriter createCAMJobWriter(long vmUID, int viewUID) throws IOException {
        final RecordWriter out = file(AnalysisDatabaseFiles.camFile(vmUID, viewUID));
        return (jobUID, start, name, track, end, primaryDependency, dependencies, colour, detailText) -> {
            // Sorted so a job's record does not depend on the set's hash order; for example, {7,
            // 3} is written as 3, 7.
            final int[] sortedDependencies = dependencies.toArray();
            Arrays.sort(sortedDependencies);
            // For example, job 4 with dependencies {3, 7} gives seven numbers: 4, end, track,
            // primary dependency, colour, 3, 7.
            final long[] numbers = new long[5 + sortedDependencies.length];
            numbers[0] = jobUID;
            numbers[1] = end;
            numbers[2] = track;
            numbers[3] = primaryDependency;
            numbers[4] = colour;
            for (int i = 0; i < sortedDependencies.length; ++i) {
                numbers[5 + i] = sortedDependencies[i];
            }
            // The record's timestamp is the job's start, and the end goes in numbers[1].
            out.write(Kind.CAM_JOB, start, null, -1, numbers, name, detailText);
        };
    }

    @Override
    public @Nullable SpeWriters createSpeWriter(int key) throws IOException {
        // Keys without a capture record get no file and a null result.
        if (stateTracker.getSpeCaptureRecord(key) == null) {
            return null;
        }
        final RecordWriter out = file(AnalysisDatabaseFiles.speFile(key));
        // A null operation class is stored as -1, so real ordinals stay non-negative.
        final ISpeEventsInstructionCounterConsumer eventWriter = (timestamp, pe, thread, path, offset, opTypeClass,
                opTypeSubclass, events) -> out.write(Kind.SPE_EVENTS, timestamp, pe, thread.getUID(),
                        new long[] { offset, opTypeClass == null ? -1 : opTypeClass.ordinal(), opTypeSubclass, events },
                        AnalysisDatabaseFiles.path(path));
        final ISpeCounterValueConsumer dataSourceWriter = (timestamp, pe, thread, path, offset, value) -> out
                .write(Kind.SPE_DATA_SOURCE, timestamp, pe, thread.getUID(), new long[] { offset, value },
                        AnalysisDatabaseFiles.path(path));
        // One writer per index 0 to 7, all on the same file, each tagging its values with its
        // index in numbers[2].
        final TByteObjectMap<@NonNull ISpeCounterValueConsumer> counterWriters = new TByteObjectHashMap<>();
        for (int i = 0; i < SPE_COUNTER_INDICES; ++i) {
            // Copied into a local that is never reassigned, so the lambda can capture it.
            final int index = i;
            // The cast keeps the values 0 to 7 unchanged.
            counterWriters.put((byte) i, (timestamp, pe, thread, path, offset, value) -> out.write(Kind.SPE_COUNTER,
                    timestamp, pe, thread.getUID(), new long[] { offset, value, index }, AnalysisDatabaseFiles.path(path)));
        }
        // The events, data source and counter writers all share one SPE file, and a reader tells
        // their records apart by kind.
        return new SpeWriters(Collections.singletonList(eventWriter), dataSourceWriter, counterWriters);
    }

    @Override
    public void close() throws IOException {
        // Closes every stream file opened, which flushes what is still buffered.
        Throwing.closeAll(files.values());
    }
}
