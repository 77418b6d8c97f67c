/*
 * Receives the pass-two capture events of one virtual machine and routes each one to an analysis
 * database writer obtained from the writer factory. The code profiling, idle, scheduler and
 * annotation writers are created once in the constructor; activity, counter, CAM and SPE writers
 * are created on first use and cached per key, so later events with the same key reuse them.
 * Addresses from backtraces and SPE samples are resolved to an executable path and offset, first
 * through the thread's own mappings and then through the kernel process thread's. CAM view UIDs
 * are translated by the view UID mapper; start, stop and dependency events go through per-view
 * aggregators that close() closes, while complete jobs go straight to the per-view writer.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.analysis.database.api.IAnalysisWriterFactoryV2;
import com.belbelio.streamline.analysis.database.api.activity.IAnalysisActivityWriter;
import com.belbelio.streamline.analysis.database.api.annotations.AnnotationTextGroupChannelIdentifier;
import com.belbelio.streamline.analysis.database.api.annotations.IAnalysisAnnotationsWriter;
import com.belbelio.streamline.analysis.database.api.cam.IAnalysisCAMWriter;
import com.belbelio.streamline.analysis.database.api.counters.IAnalysisHardwareCounterWriter;
import com.belbelio.streamline.analysis.database.api.icounter.spe.ISpeCounterValueConsumer;
import com.belbelio.streamline.analysis.database.api.icounter.spe.ISpeEventsInstructionCounterConsumer;
import com.belbelio.streamline.analysis.database.api.idle.IAnalysisIdleStateWriter;
import com.belbelio.streamline.analysis.database.api.idle.IdleState;
import com.belbelio.streamline.analysis.database.api.profiling.IAnalysisCodeProfilingWriter;
import com.belbelio.streamline.analysis.database.api.profiling.IBacktraceSource;
import com.belbelio.streamline.analysis.database.api.scheduler.IAnalysisSchedulerTraceWriter;
import com.belbelio.streamline.analysis.database.stream.cam.CAMJobAggregator;
import com.belbelio.streamline.analysis.database.stream.cam.ICAMJobAggregator;
import com.belbelio.streamline.analysis.model.AtraceCounterSeriesKey;
import com.belbelio.streamline.analysis.model.DynamicCounterSeriesKey;
import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.analysis.model.KernelAnnotationSeriesKey;
import com.belbelio.streamline.analysis.model.threads.ExecutablePathMapping;
import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.common.xml.spe.SpeOperationTypeClass;
import com.belbelio.streamline.ftrace.TracepointFormat;
import com.belbelio.streamline.jni.common.WarningItem;
import com.belbelio.streamline.protocol.capture.apc.pass_two.annotations.AsyncAnnotationTracker;
import com.belbelio.streamline.protocol.capture.apc.pass_two.annotations.IAsyncAnnotationTextTracker;
import com.belbelio.streamline.protocol.capture.apc.pass_two.annotations.IPushPopAnnotationTextTracker;
import com.belbelio.streamline.protocol.capture.apc.pass_two.annotations.PushPopAnnotationTracker;
import com.belbelio.streamline.protocol.capture.apc.pass_two.cam.CAMViewUIDMapper;
import com.belbelio.streamline.protocol.capture.apc.pass_two.cam.ICAMViewTracker;
import com.belbelio.streamline.protocol.capture.apc.pass_two.cam.ICAMViewUIDMapper;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorPerVirtualMachineProtocolEventConsumer;
import com.belbelio.utils.MapUtils;
import com.belbelio.utils.collections.ObjLongPair;
import com.belbelio.utils.function.Throwing;

import gnu.trove.map.TByteShortMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TShortSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Call backs for Gator Pass Two data consumption using {@link IGatorPassTwoForAnalysisEventStream} making use of Analysis
 * Database Writers {@link IAnalysisWriterFactoryV2}
 */
public final class GatorPassTwoForAnalysisEventStreamDatabaseWriter implements IGatorPassTwoForAnalysisEventStream {

    /**
     * One activity writer per counter series key, filled by getOrCreateActivityWriter; threadExit
     * walks every writer held here to free an exiting thread.
     */
    private final @NonNull Map<@NonNull ICounterSeriesKey, @NonNull IAnalysisActivityWriter> activityWriters =
            new HashMap<>();
    private final @NonNull IAnalysisWriterFactoryV2 analysisWriterFactory;
    private final @NonNull IAnalysisAnnotationsWriter annotationsWriter;
    private final @NonNull IAsyncAnnotationTextTracker asyncAnnotationTracker;
    /**
     * Atrace series keys already announced to the series consumer; HashSet.add returning true
     * marks the first sighting of a name, so each series is announced once (this relies on the
     * key's equals and hashCode).
     */
    private final @NonNull Set<@NonNull AtraceCounterSeriesKey> atraceCounters = new HashSet<>();
    private final CAMJobAggregator.@NonNull ICAMJobAggregatorFactory camJobAggregatorFactory;
    /**
     * Aggregators keyed by mapped view UID (initial capacity 10, load factor 0.5); get returns
     * null for an absent view, which getOrCreateCAMJobAggregator relies on.
     */
    private final @NonNull TIntObjectMap<ICAMJobAggregator> camJobAggregatorsByViewUID = new TIntObjectHashMap<>(10,
            0.5F, 0);
    /**
     * Writers keyed by mapped view UID, shared by the direct camJob path and by the aggregators,
     * so both kinds of event for one view end up in the same writer.
     */
    private final @NonNull TIntObjectMap<IAnalysisCAMWriter> camJobWritersByViewUID = new TIntObjectHashMap<>(
            10, 0.5F, 0);
    private final @NonNull ICAMViewTracker camViewTracker;
    private final @NonNull ICAMViewUIDMapper camViewUIDMapper;
    private final @NonNull IAnalysisCodeProfilingWriter codeProfilingWriter;
    /**
     * Receives every new counter series definition: dynamic series, kernel annotation series and
     * each atrace series the first time its name is seen.
     */
    private final @NonNull BiConsumer<@NonNull ICounterSeriesKey, @NonNull CounterRecord> dynamicOrKernelAnnotationCounterSeriesConsumer;
    /**
     * Counter writers keyed by series key, filled lazily by getOrCreateCounterWriter and used by
     * counter and atraceCounter.
     */
    private final @NonNull Map<@NonNull ICounterSeriesKey, @NonNull IAnalysisHardwareCounterWriter> counterWriters = new HashMap<>();
    private final @NonNull IAnalysisIdleStateWriter idleStateWriter;
    /**
     * Fallback mapping source: addresses not covered by the sampled thread's mappings are looked
     * up in this thread's mappings.
     */
    private final @NonNull IUniqueThread kernelProcessThread;
    private final @NonNull IPushPopAnnotationTextTracker pushPopAnnotationTracker;
    private final @NonNull IAnalysisSchedulerTraceWriter schedulerTraceWriter;
    /**
     * SPE writer bundles keyed by the sample key; an entry is added only when the factory returned
     * a non-null bundle.
     */
    private final @NonNull TIntObjectMap<IAnalysisWriterFactoryV2.@NonNull SpeWriters> speWritersByKey = new TIntObjectHashMap<>();
    /**
     * Passed to each CAM job aggregator when it is created.
     */
    private final long vmEndTimestamp;
    private final long vmUID;
    private final @NonNull Consumer<@NonNull WarningItem> warningsHandler;
    /**
     * When true, every SPE sample is also written as an annotation marker carrying the logger's
     * text for that sample.
     */
    private final boolean generateSpeSampleLog;
    /**
     * Used to look up the system-wide processing element reference that atrace counter values are
     * written against.
     */
    private final @NonNull ProcessingElementReferenceSet peReferenceSet;

    /**
     * @param vmUID database virtual machine UID.
     * @param vmEndTimestamp virtual machine end time.
     * @param generateSpeSampleLog generate logs for SPE Samples. Refer {@link GatorPassTwoForAnalysisEventStreamLogger}
     * @param warningsHandler warnings consumer.
     */
    public GatorPassTwoForAnalysisEventStreamDatabaseWriter(long vmUID, long vmEndTimestamp,
            boolean generateSpeSampleLog, @NonNull ProcessingElementReferenceSet peReferenceSet,
            @NonNull IUniqueThread kernelProcessThread,
            @NonNull BiConsumer<@NonNull ICounterSeriesKey, @NonNull CounterRecord> dynamicOrKernelAnnotationCounterSeriesConsumer,
            @NonNull ICAMViewTracker camViewTracker, @NonNull Consumer<@NonNull WarningItem> warningsHandler,
            @NonNull IAnalysisWriterFactoryV2 analysisWriterFactory) throws IOException {
        // Fills in the default collaborators: a new view UID mapper, CAMJobAggregator::new as the
        // aggregator factory, and fresh async and push/pop annotation trackers.
        this(vmUID, vmEndTimestamp, generateSpeSampleLog, peReferenceSet, kernelProcessThread,
                dynamicOrKernelAnnotationCounterSeriesConsumer, camViewTracker, new CAMViewUIDMapper(),
                CAMJobAggregator::new, warningsHandler, new AsyncAnnotationTracker(), new PushPopAnnotationTracker(),
                analysisWriterFactory);
    }

    /**
     * Takes every collaborator explicitly, so other mappers, aggregator factories or trackers can
     * be supplied; an IOException from any factory call at the end propagates out of the
     * constructor.
     */
    protected GatorPassTwoForAnalysisEventStreamDatabaseWriter(long vmUID, long vmEndTimestamp,
            boolean generateSpeSampleLog, @NonNull ProcessingElementReferenceSet peReferenceSet,
            @NonNull IUniqueThread kernelProcessThread,
            @NonNull BiConsumer<@NonNull ICounterSeriesKey, @NonNull CounterRecord> dynamicOrKernelAnnotationCounterSeriesConsumer,
            @NonNull ICAMViewTracker camViewTracker,
            @NonNull ICAMViewUIDMapper camViewUIDMapper,
            CAMJobAggregator.@NonNull ICAMJobAggregatorFactory camJobAggregatorFactory,
            @NonNull Consumer<@NonNull WarningItem> warningsHandler,
            @NonNull IAsyncAnnotationTextTracker asyncAnnotationTracker,
            @NonNull IPushPopAnnotationTextTracker pushPopAnnotationTracker,
            @NonNull IAnalysisWriterFactoryV2 analysisWriterFactory) throws IOException {
        this.vmUID = vmUID;
        this.vmEndTimestamp = vmEndTimestamp;
        this.generateSpeSampleLog = generateSpeSampleLog;
        this.peReferenceSet = peReferenceSet;
        this.kernelProcessThread = kernelProcessThread;
        this.dynamicOrKernelAnnotationCounterSeriesConsumer = dynamicOrKernelAnnotationCounterSeriesConsumer;
        this.camViewTracker = camViewTracker;
        this.camViewUIDMapper = camViewUIDMapper;
        this.camJobAggregatorFactory = camJobAggregatorFactory;
        this.warningsHandler = warningsHandler;
        this.asyncAnnotationTracker = asyncAnnotationTracker;
        this.pushPopAnnotationTracker = pushPopAnnotationTracker;
        this.analysisWriterFactory = analysisWriterFactory;

        // These four writers are created eagerly, once per instance; every event of their kind for
        // the whole stream goes to the same writer.
        codeProfilingWriter = analysisWriterFactory.createCodeProfilingWriter();
        idleStateWriter = analysisWriterFactory.createIdleStateWriter();
        schedulerTraceWriter = analysisWriterFactory.createSchedulerTraceWriter();
        annotationsWriter = analysisWriterFactory.createAnnotationsWriter();
    }

    /**
     * Resolves an absolute address to a path and offset: the thread's mapping wins, then the
     * kernel thread's; if neither covers the address the pair is (null, address), so the second
     * value is an offset only when the first is non-null.
     */
    private @NonNull ObjLongPair<@Nullable IExecutablePath> mapAbsolutesAddresses(@NonNull IUniqueThread uniqueThread,
            long address) {
        @Nullable ExecutablePathMapping mapping = uniqueThread.findMMapping(address);
        if (mapping != null) {
            return new ObjLongPair<>(mapping.executablePath, mapping.mapAddressToOffset(address));
        } else {
            @Nullable ExecutablePathMapping kernelMapping = this.kernelProcessThread.findMMapping(address);
            if (kernelMapping != null) {
                return new ObjLongPair<>(kernelMapping.executablePath,
                        kernelMapping.mapAddressToOffset(address));
            } else {
                // no mapping found; keep the raw address.
                return new ObjLongPair<>(null, address);
            }
        }
    }

    /**
     * Builds two parallel arrays in which index i holds the resolved path and the offset (or raw
     * address) of addresses[i], then writes them as one backtrace; an empty array writes nothing.
     */
    @Override
    public void absoluteBacktrace(long timestamp, IBacktraceSource backtraceSource,
            @NonNull ProcessingElementReference peReference, @NonNull IUniqueThread uniqueThread, long @NonNull [] addresses)
            throws IOException {
        if (addresses.length == 0) {
            // Nothing to do
            return;
        }
        // Entries stay null where no mapping covers the address; the writer receives the raw
        // address at the same index.
        final @Nullable IExecutablePath[] offsetExecutablePaths = new IExecutablePath[addresses.length];
        final long[] offsetOrAddresses = new long[addresses.length];
        for (int i = 0; i < addresses.length; ++i) {
            final ObjLongPair<@Nullable IExecutablePath> pair = mapAbsolutesAddresses(uniqueThread, addresses[i]);
            offsetExecutablePaths[i] = pair.first;
            offsetOrAddresses[i] = pair.second;
        }
        codeProfilingWriter.consumeBacktrace(timestamp, backtraceSource, uniqueThread, offsetExecutablePaths,
                offsetOrAddresses);
    }

    /**
     * Fetches or creates the activity writer for the series, so a stop for a series not seen
     * before still creates a writer.
     */
    @Override
    public void activityStop(@NonNull ICounterSeriesKey counterKey, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable IUniqueThread uniqueThread, int activity)
            throws IOException {
        @NonNull
        final IAnalysisActivityWriter activityWriter = getOrCreateActivityWriter(counterKey);
        activityWriter.consumeActivityStop(peReference, timestamp, activity);
    }

    /**
     * The thread may be null here and is passed through to the writer unchanged.
     */
    @Override
    public void activitySwitch(@NonNull ICounterSeriesKey counterKey, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable IUniqueThread uniqueThread, int activity,
            int reason) throws IOException {
        @NonNull
        final IAnalysisActivityWriter activityWriter = getOrCreateActivityWriter(counterKey);
        activityWriter.consumeActivitySwitch(peReference, uniqueThread, timestamp, activity, reason);
    }

    /**
     * Converts the colour to its int form, as every annotation write in this code does.
     */
    @Override
    public void annotationMarker(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull AnnotationColour colour,
            @NonNull String text) throws IOException {
        annotationsWriter.consumeAnnotationMarker(uniqueThread, timestamp, colour.toInt(), text);
    }

    /**
     * The channel is written as an identifier built from the thread and the channel number rather
     * than as the bare number.
     */
    @Override
    public void annotationText(long timestamp, @NonNull IUniqueThread uniqueThread, int channel,
            @NonNull AnnotationColour colour, @NonNull String text) throws IOException {
        annotationsWriter.consumeAnnotationText(uniqueThread, timestamp,
                AnnotationTextGroupChannelIdentifier.user(uniqueThread, channel), colour.toInt(), text);
    }

    /**
     * Async annotations go through the tracker, which receives the annotations writer on each call
     * along with the title and id that the matching end event also carries.
     */
    @Override
    public void annotationTextAsync(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull String title, int id,
            @NonNull AnnotationColour colour, @NonNull String text) throws IOException {
        asyncAnnotationTracker.annotationTextAsync(annotationsWriter, timestamp, uniqueThread, title, id, colour,
                text);
    }

    @Override
    public void annotationTextAsyncEnd(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull String title,
            int id) throws IOException {
        asyncAnnotationTracker.annotationTextAsyncEnd(annotationsWriter, timestamp, uniqueThread, title, id);
    }

    /**
     * The channel and group numbers are both wrapped as identifiers built from the same thread.
     */
    @Override
    public void annotationTextNameChannel(long timestamp, @NonNull IUniqueThread uniqueThread, int channel, int group,
            @NonNull String text) throws IOException {
        annotationsWriter.consumeAnnotationNameChannel(uniqueThread, timestamp,
                AnnotationTextGroupChannelIdentifier.user(uniqueThread, channel),
                AnnotationTextGroupChannelIdentifier.user(uniqueThread, group), text);
    }

    @Override
    public void annotationTextNameGroup(long timestamp, @NonNull IUniqueThread uniqueThread, int group,
            @NonNull String text) throws IOException {
        // Group names use the same thread-and-number identifier form as channel names, so a group
        // number here and in annotationTextNameChannel build their identifiers the same way.
        annotationsWriter.consumeAnnotationNameGroup(uniqueThread, timestamp,
                AnnotationTextGroupChannelIdentifier.user(uniqueThread, group), text);
    }

    /**
     * Pops are matched by the push/pop tracker using the thread and the title; this method keeps
     * no stack of its own.
     */
    @Override
    public void annotationTextPop(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull String title)
            throws IOException {
        pushPopAnnotationTracker.annotationTextPop(annotationsWriter, timestamp, uniqueThread, title);
    }

    /**
     * Pushes go to the same tracker as pops, with the annotations writer passed on each call.
     */
    @Override
    public void annotationTextPush(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull String title,
            @NonNull AnnotationColour colour, @NonNull String text) throws IOException {
        pushPopAnnotationTracker.annotationTextPush(annotationsWriter, timestamp, uniqueThread, title, colour, text);
    }

    @Override
    public void annotationVisual(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull String text,
            byte @NonNull [] image) throws IOException {
        // The image bytes are passed through without any conversion.
        annotationsWriter.consumeAnnotationVisual(uniqueThread, timestamp, text, image);
    }

    /**
     * A key is built from the name; the first value for that name announces the series with its
     * counter record before any value is written. With two calls for the same name, the first
     * announces and writes and the second only writes. Values are always written against the
     * system-wide processing element reference with index 0 for this VM, not a per-core reference.
     */
    @Override
    public void atraceCounter(long timestamp, @NonNull String name, @NonNull IUniqueThread uniqueThread, long value)
            throws IOException {
        final AtraceCounterSeriesKey key = new AtraceCounterSeriesKey(name);
        if (atraceCounters.add(key)) {
            dynamicOrKernelAnnotationCounterSeriesConsumer.accept(key, key.getCounterRecord());
        }

        @NonNull
        final IAnalysisHardwareCounterWriter threadCounterWriter = getOrCreateCounterWriter(key);
        threadCounterWriter.consumerCounterValue(peReferenceSet.get(DeviceType.SYSTEM_WIDE, vmUID, 0),
                timestamp, uniqueThread, value);
    }

    /**
     * Thread-less variant: the view UID is mapped without a thread. The writer receives an end
     * time rather than a duration, e.g. start 100 and duration 50 give end 150, plus a copy of the
     * dependencies as a set and an empty detail text.
     */
    @Override
    public void camJob(int viewUID, long startTime, long duration, int track, int jobUID, @NonNull String name,
            @NonNull AnnotationColour colour, int primaryDependency, int @NonNull [] dependencies) throws IOException {
        @NonNull
        final IAnalysisCAMWriter camJobWriter = getOrCreateCAMJobWriter(camViewUIDMapper.map(viewUID));
        camJobWriter.consumeCAMJob(jobUID, startTime, name, track, duration + startTime, primaryDependency,
                new TIntHashSet(dependencies), colour.toInt(), "");
    }

    @Override
    public void camJob(@NonNull IUniqueThread uniqueThread, int viewUID, long startTime, long duration, int track,
            int jobUID, @NonNull String name, @NonNull AnnotationColour colour, int primaryDependency,
            int @NonNull [] dependencies) throws IOException {
        // Delegates to the detailed overload with an empty detail text.
        camJob(uniqueThread, viewUID, startTime, duration, track, jobUID, name, colour, primaryDependency, dependencies, "");
    }

    /**
     * Thread-scoped variant: the view UID is mapped together with the thread before the writer is
     * looked up, then the job is written directly with end time startTime plus duration.
     */
    @Override
    public void camJob(@NonNull IUniqueThread uniqueThread, int viewUID, long startTime, long duration, int track,
            int jobUID, @NonNull String name, @NonNull AnnotationColour colour, int primaryDependency,
            int @NonNull [] dependencies, @NonNull String detailText)
            throws IOException {
        @NonNull
        final IAnalysisCAMWriter camJobWriter = getOrCreateCAMJobWriter(camViewUIDMapper.map(uniqueThread, viewUID));
        camJobWriter.consumeCAMJob(jobUID, startTime, name, track, duration + startTime, primaryDependency,
                new TIntHashSet(dependencies), colour.toInt(), detailText);
    }

    /**
     * Dependencies for jobs reported in start/stop form go to the view's aggregator rather than
     * straight to the writer.
     */
    @Override
    public void camJobDependencies(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, int jobUID,
            int primaryDependency, int @NonNull [] dependencies) throws IOException {
        @NonNull
        final ICAMJobAggregator camJobAggregator = getOrCreateCAMJobAggregator(camViewUIDMapper.map(uniqueThread, viewUID));
        camJobAggregator.camJobDependencies(jobUID, timestamp, primaryDependency, new TIntHashSet(dependencies));
    }

    @Override
    public void camJobStart(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, int track, int jobUID,
            @NonNull String name, @NonNull AnnotationColour colour) throws IOException {
        // Delegates with an empty detail text.
        camJobStart(uniqueThread, viewUID, timestamp, track, jobUID, name, colour, "");
    }

    /**
     * The start goes to the per-view aggregator, which also receives that job's later stop and
     * dependency events for the same mapped view.
     */
    @Override
    public void camJobStart(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, int track, int jobUID,
            @NonNull String name, @NonNull AnnotationColour colour, @NonNull String detailText) throws IOException {
        @NonNull
        final ICAMJobAggregator camJobAggregator = getOrCreateCAMJobAggregator(camViewUIDMapper.map(uniqueThread, viewUID));
        camJobAggregator.camJobStart(jobUID, timestamp, track, name, colour.toInt(), detailText);
    }

    /**
     * The stop must reach the same aggregator as the start, so the view UID is mapped with the
     * same thread.
     */
    @Override
    public void camJobStop(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, int jobUID)
            throws IOException {
        @NonNull
        final ICAMJobAggregator camJobAggregator = getOrCreateCAMJobAggregator(camViewUIDMapper.map(uniqueThread, viewUID));
        camJobAggregator.camJobStop(jobUID, timestamp);
    }


    /**
     * Tracks are registered with the view tracker only; no database writer is created for them
     * here.
     */
    @Override
    public void camTrack(int viewUID, int parentTrack, int trackUID, @NonNull String name)
            throws IOException {
        camViewTracker.camTrack(camViewUIDMapper.map(viewUID), parentTrack, trackUID, name);
    }

    /**
     * The timestamp is not used; only the thread-mapped view UID, parent, track UID and name are
     * passed on.
     */
    @Override
    public void camTrack(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, int parentTrack, int trackUID,
            @NonNull String name) throws IOException {
        camViewTracker.camTrack(camViewUIDMapper.map(uniqueThread, viewUID), parentTrack, trackUID, name);
    }

    /**
     * Views are registered with the view tracker under the view UID mapped without a thread.
     */
    @Override
    public void camView(int viewUID, @NonNull String name) throws IOException {
        camViewTracker.camView(camViewUIDMapper.map(viewUID), name);
    }

    @Override
    public void camView(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, @NonNull String name)
            throws IOException {
        // Same as the thread-less variant except that the view UID is mapped with the thread; the
        // timestamp is not used.
        camViewTracker.camView(camViewUIDMapper.map(uniqueThread, viewUID), name);
    }

    /**
     * Closes each CAM job aggregator created during the stream; the writers held in the other maps
     * and the eagerly created writers are not closed here.
     */
    @Override
    public void close() throws IOException {
        Throwing.closeAll(camJobAggregatorsByViewUID.valueCollection());
    }

    /**
     * Series flagged as activity mapped are turned into an activity switch with reason 0, the
     * value cast to int as the activity (a value of 3 becomes activity 3; values beyond int range
     * keep only their low 32 bits). Other series write the value through their counter writer.
     */
    @Override
    public void counter(@NonNull ICounterSeriesKey counterKey, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable IUniqueThread uniqueThread, long value)
            throws IOException {
        if (!counterKey.isMapCounterToActivity()) {
            @NonNull final IAnalysisHardwareCounterWriter counterWriter = getOrCreateCounterWriter(
                    counterKey);
            counterWriter.consumerCounterValue(peReference, timestamp, uniqueThread, value);
        } else {
            activitySwitch(counterKey, timestamp, peReference, uniqueThread, (int) value, 0);
        }
    }

    /**
     * Forwards the definition to the series consumer; no writer is created until a value arrives.
     */
    @Override
    public void createDynamicCounterSeries(@NonNull DynamicCounterSeriesKey counterKey,
            @NonNull CounterRecord counterRecord) {
        dynamicOrKernelAnnotationCounterSeriesConsumer.accept(counterKey, counterRecord);
    }

    /**
     * Forwards to the same consumer as dynamic series, which tells the two kinds apart only by key
     * type.
     */
    @Override
    public void createKernelAnnotationsCounterSeries(@NonNull KernelAnnotationSeriesKey counterKey,
            @NonNull CounterRecord counterRecord) {
        dynamicOrKernelAnnotationCounterSeriesConsumer.accept(counterKey, counterRecord);
    }

    /**
     * Offsets here are already resolved, so they are written directly; the processing element and
     * application path are not used.
     */
    @Override
    public void gatorBacktrace(long timestamp, IBacktraceSource backtraceSource,
            @NonNull ProcessingElementReference peReference, @NonNull IUniqueThread uniqueThread,
            @Nullable IExecutablePath appExecutablePath, @Nullable IExecutablePath @NonNull [] offsetExecutablePaths,
            long @NonNull [] offsets) throws IOException {
        codeProfilingWriter.consumeBacktrace(timestamp, backtraceSource, uniqueThread, offsetExecutablePaths,
                offsets);
    }

    /**
     * An online flag of true becomes ONLINE and false becomes IDLE.
     */
    @Override
    public void idle(long timestamp, @NonNull ProcessingElementReference peReference, boolean online)
            throws IOException {
        idleStateWriter.consumeIdleEvent(peReference, timestamp, online ? IdleState.ONLINE : IdleState.IDLE);
    }

    /**
     * Maps the switch reason to the integer state written to the scheduler trace: SCHEDULED is 0,
     * CONTENTION is 1 and WAIT_IO is 2; any other enum constant throws an AssertionError.
     */
    @Override
    public void schedSwitch(long timestamp, @NonNull ProcessingElementReference peReference,
            @NonNull IUniqueThread uniqueThread,
            IGatorPerVirtualMachineProtocolEventConsumer.@NonNull SchedulerSwitchReason reason) throws IOException {
        final int state;
        switch (reason) {
            case CONTENTION:
                state = 1;
                break;
            case SCHEDULED:
                state = 0;
                break;
            case WAIT_IO:
                state = 2;
                break;
            default:
                throw new AssertionError(reason);
        }
        schedulerTraceWriter.consumeSchedSwitch(peReference, uniqueThread, timestamp, state);
    }


    /**
     * Fetches the writer bundle for the key (an IOException if the factory has none) and resolves
     * the pc once, reusing that path and offset for every record. Each event writer receives the
     * events value; each data source produces one write; each counter entry is written only if the
     * bundle has a writer for its index, and other entries are skipped.
     */
    @Override
    public void speSample(final int key, final long timestamp, @NonNull ProcessingElementReference peReference,
            @NonNull IUniqueThread uniqueThread, long pc, @Nullable SpeOperationTypeClass opTypeClass,
            byte opTypeSubclass, long events, @NonNull TShortSet dataSources, @NonNull TByteShortMap counterMap)
            throws IOException {
        IAnalysisWriterFactoryV2.@NonNull SpeWriters writers = getOrCreateSpeWriter(key);

        final ObjLongPair<@Nullable IExecutablePath> pair = mapAbsolutesAddresses(uniqueThread, pc);
        for (ISpeEventsInstructionCounterConsumer eventWriter : writers.eventWriters) {
            eventWriter.consume(timestamp, peReference, uniqueThread, pair.first, pair.second, opTypeClass,
                    opTypeSubclass, events);
        }
        Throwing.forEach(dataSources, dataSource -> {
            writers.dataSourceWriter.consume(timestamp, peReference, uniqueThread, pair.first, pair.second,
                    dataSource);
        });
        Throwing.forEach(counterMap, (index, value) -> {
            ISpeCounterValueConsumer writer = writers.counterWriters.get(index);
            if (writer != null) {
                writer.consume(timestamp, peReference, uniqueThread, pair.first, pair.second, value);
            }
        });
        if (this.generateSpeSampleLog) {
            // Colour cycles by the operation class ordinal; a null class uses the default colour.
            AnnotationColour color = opTypeClass != null ? AnnotationColour.mapCyclicColour(opTypeClass.ordinal())
                    : AnnotationColour.DEFAULT_COLOUR_OBJ;
            String message = GatorPassTwoForAnalysisEventStreamLogger.speSampleLogText(pc, opTypeClass, opTypeSubclass,
                    events, dataSources, counterMap);

            annotationsWriter.consumeAnnotationMarker(uniqueThread, timestamp, color.toInt(),
                    message);
        }
    }

    /**
     * Checks containsKey before get because the Trove map's get returns null for a missing key. A
     * null bundle from the factory raises an IOException and is not cached, so a later sample with
     * the same key asks the factory again.
     */
    private IAnalysisWriterFactoryV2.@NonNull SpeWriters getOrCreateSpeWriter(final int key) throws IOException {
        if (speWritersByKey.containsKey(key)) {
            return speWritersByKey.get(key);
        }

        IAnalysisWriterFactoryV2.@Nullable SpeWriters speWriters = analysisWriterFactory.createSpeWriter(key);
        if (speWriters == null) {
            throw new IOException("Could not write SPE sample, no writer for key: " + key);
        }
        speWritersByKey.put(key, speWriters);
        return speWriters;
    }

    /**
     * Ignored threads produce nothing. Otherwise the scheduler trace records the thread as freed,
     * and so does every activity writer created so far; series first seen after this call do not
     * get the free.
     */
    @Override
    public void threadExit(long timestamp, @NonNull IUniqueThread uniqueThread) throws IOException {
        if (!uniqueThread.isIgnored()) {
            schedulerTraceWriter.consumeSchedFree(uniqueThread, timestamp);
            for (IAnalysisActivityWriter activityWriter : this.activityWriters.values()) {
                activityWriter.consumeActivityFree(uniqueThread, timestamp);
            }
        }
    }

    /**
     * Tracepoint events are accepted and dropped.
     */
    @Override
    public void tracepointEvent(long timestamp, @Nullable IUniqueThread uniqueThread,
            @NonNull TracepointFormat tracepointFormat, byte @NonNull [] raw) throws IOException {
        // Method intentionally left blank.
    }

    /**
     * A negative timestamp skips the marker, but the warning is still passed to the handler either
     * way; a timestamp of 0 or more adds a warning-coloured marker on the thread.
     */
    @Override
    public void warning(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull WarningItem warning)
            throws IOException {
        if (timestamp > -1) {
            annotationsWriter.consumeAnnotationMarker(uniqueThread, timestamp, AnnotationColour.WARNING_COLOUR.toInt(),
                    warning.getDescription());
        }
        warningsHandler.accept(warning);
    }

    /**
     * Without a thread or timestamp there is nowhere to place a marker, so the warning only goes
     * to the handler.
     */
    @Override
    public void warning(@NonNull WarningItem warning) throws IOException {
        warningsHandler.accept(warning);
    }

    /**
     * Creates an activity writer the first time a series key is seen; a factory IOException
     * propagates and nothing is stored for that key.
     */
    private @NonNull IAnalysisActivityWriter getOrCreateActivityWriter(@NonNull ICounterSeriesKey key)
            throws IOException {
        return MapUtils.computeIfAbsentThrows(activityWriters, key, analysisWriterFactory::createActivityWriter);
    }

    /**
     * Creates the view's writer first, through the shared writer map, so an aggregator and the
     * direct camJob path write to the same writer; the aggregator also gets the VM end time and
     * the warnings handler.
     */
    private @NonNull ICAMJobAggregator getOrCreateCAMJobAggregator(int viewUID) throws IOException {
        ICAMJobAggregator result = camJobAggregatorsByViewUID.get(viewUID);
        if (result != null) {
            return result;
        }

        @NonNull
        final IAnalysisCAMWriter camJobWriter = getOrCreateCAMJobWriter(viewUID);
        result = camJobAggregatorFactory.create(vmEndTimestamp, camJobWriter, warningsHandler);
        camJobAggregatorsByViewUID.put(viewUID, result);
        return result;
    }


    /**
     * New writers are created for this VM's UID and the mapped view UID and cached, so each view
     * has one writer.
     */
    private @NonNull IAnalysisCAMWriter getOrCreateCAMJobWriter(int viewUID) throws IOException {
        IAnalysisCAMWriter result = camJobWritersByViewUID.get(viewUID);
        if (result != null) {
            return result;
        }

        result = analysisWriterFactory.createCAMJobWriter(vmUID, viewUID);
        camJobWritersByViewUID.put(viewUID, result);
        return result;
    }

    /**
     * Creates a counter writer per series key on first use; atrace and hardware counter series
     * share this map.
     */
    private @NonNull IAnalysisHardwareCounterWriter getOrCreateCounterWriter(@NonNull ICounterSeriesKey key)
            throws IOException {
        return MapUtils.computeIfAbsentThrows(counterWriters, key, analysisWriterFactory::createCounterWriter);
    }
}
