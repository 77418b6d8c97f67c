/*
 * Sits between the time-sorted per-VM event stream and the analysis stream, turning each TaskId
 * into the IUniqueThread the tracker holds for it at the event's time. Fork, rename, image and
 * mmap events only update the tracker. Exit updates it and then forwards the thread it ended, and
 * every other event is forwarded with its thread resolved. Each resolution depends on earlier
 * lifecycle events, so calls must arrive in timestamp order. The tracker is the only state, and it
 * is shared with whoever supplied it.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.analysis.database.api.profiling.IBacktraceSource;
import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.analysis.model.KernelAnnotationSeriesKey;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.counters.CounterClass;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.counters.CounterMode;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.utility.Ternary;
import com.belbelio.streamline.common.xml.spe.SpeOperationTypeClass;
import com.belbelio.streamline.ftrace.TracepointFormat;
import com.belbelio.streamline.jni.common.WarningItem;
import com.belbelio.streamline.protocol.capture.apc.pass_one.ICookieTracker;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorPerVirtualMachineProtocolEventConsumer.SchedulerSwitchReason;
import com.belbelio.streamline.protocol.misc.TaskId;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TByteShortMap;
import gnu.trove.set.TShortSet;

import java.io.IOException;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Takes the events of one VM in time order, keeps the thread tracker up to date with the tasks'
 * forks, names, exits and mappings, and hands every event on to the analysis stream with its
 * task resolved to a unique thread. A system-wide event that the analysis side still needs a
 * thread for goes to task 0, the VM's kernel (and idle) thread.
 */
public class GatorPassTwoSortedEventStreamConsumer implements IGatorPassTwoEventStream {

    /**
     * The task given to annotation markers that carry none.
     */
    private static final @NonNull TaskId KERNEL_TASK = new TaskId(0, 0);

    /**
     * All thread resolution and lifecycle updates go through this tracker, and its state at each
     * call decides which thread an event gets.
     */
    private final @NonNull IUniqueThreadTracker threadTracker;
    private final @NonNull IGatorPassTwoForAnalysisEventStream output;

    /**
     * @param cookieTracker the VM's image names; the events of this stream need none of them
     */
    public GatorPassTwoSortedEventStreamConsumer(@NonNull ICookieTracker cookieTracker,
            @NonNull IUniqueThreadTracker threadTracker, @NonNull IGatorPassTwoForAnalysisEventStream output) {
        this.threadTracker = threadTracker;
        this.output = output;
    }

    /**
     * Every event that carries a task passes through track at its own timestamp, so the tracker
     * sees each task whenever it is used, not only on lifecycle events.
     */
    private @NonNull IUniqueThread thread(long timestamp, @NonNull TaskId taskId) throws IOException {
        return threadTracker.track(timestamp, taskId);
    }

    /**
     * A null task yields a null thread rather than KERNEL_TASK, so counters, activity switches and
     * tracepoints without a task go out with no thread.
     */
    private @Nullable IUniqueThread threadOrNull(long timestamp, @Nullable TaskId taskId) throws IOException {
        return (taskId != null) ? threadTracker.track(timestamp, taskId) : null;
    }

    @Override
    public void annotationMarker(long timestamp, @Nullable TaskId taskId, @NonNull AnnotationColour colour,
            @NonNull String text) throws IOException {
        // Only markers fall back to KERNEL_TASK when no task is given; the other annotation events
        // require a task.
        output.annotationMarker(timestamp, thread(timestamp, (taskId != null) ? taskId : KERNEL_TASK), colour, text);
    }

    @Override
    public void annotationText(long timestamp, @NonNull TaskId taskId, int channel, @NonNull AnnotationColour colour,
            @NonNull String text) throws IOException {
        output.annotationText(timestamp, thread(timestamp, taskId), channel, colour, text);
    }

    @Override
    public void annotationTextNameChannel(long timestamp, @NonNull TaskId taskId, int channel, int group,
            @NonNull String name) throws IOException {
        output.annotationTextNameChannel(timestamp, thread(timestamp, taskId), channel, group, name);
    }

    @Override
    public void counter(@NonNull ICounterSeriesKey counterKey, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable TaskId taskId, long value) throws IOException {
        output.counter(counterKey, timestamp, peReference, threadOrNull(timestamp, taskId), value);
    }

    /**
     * The series becomes a system-wide counter record without a key of its own; absolute values
     * are averaged over a selection.
     */
    @Override
    public void createKernelAnnotationsCounterSeries(@NonNull KernelAnnotationSeriesKey counterKey,
            @NonNull String title, @NonNull String name, @Nullable String units, @NonNull String description,
            @NonNull CounterClass counterClass, @NonNull CounterDisplay display,
            @NonNull SeriesComposition seriesComposition, @NonNull GraphRenderingType renderingType,
            boolean isDelta, boolean averageCores, @NonNull AnnotationColour colour, double multiplier,
            @NonNull List<@NonNull String> activities, @NonNull List<@NonNull Integer> activityColours) {
        // The boxed colours are copied into a Trove int list in the same order for CounterRecord.
        final TIntArrayList colours = new TIntArrayList();
        activityColours.forEach(colours::add);
        // The record is named by the key's toString and is system-wide. Its absolute flag is the
        // inverse of isDelta, so a delta series is the one that is not treated as absolute.
        output.createKernelAnnotationsCounterSeries(counterKey, new CounterRecord(counterKey.toString(), title, name,
                description, units, colour.toInt(), -1, counterClass, display, !isDelta, CounterMode.SYSTEM_WIDE,
                multiplier, seriesComposition, renderingType, averageCores, false, activities, colours, 0, false,
                true, Ternary.MAYBE, null));
    }

    @Override
    public void absoluteBacktrace(long timestamp, @NonNull IBacktraceSource backtraceSource,
            @NonNull ProcessingElementReference peReference, @NonNull TaskId taskId, long @NonNull [] addresses)
            throws IOException {
        output.absoluteBacktrace(timestamp, backtraceSource, peReference, thread(timestamp, taskId), addresses);
    }

    @Override
    public void activitySwitch(@NonNull ICounterSeriesKey counterKey, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable TaskId taskId, int activity, int reason)
            throws IOException {
        output.activitySwitch(counterKey, timestamp, peReference, threadOrNull(timestamp, taskId), activity, reason);
    }

    @Override
    public void annotationTextAsync(long timestamp, @NonNull TaskId taskId, @NonNull String title, int id,
            @NonNull AnnotationColour colour, @NonNull String text) throws IOException {
        output.annotationTextAsync(timestamp, thread(timestamp, taskId), title, id, colour, text);
    }

    @Override
    public void annotationTextAsyncEnd(long timestamp, @NonNull TaskId taskId, @NonNull String title, int id)
            throws IOException {
        output.annotationTextAsyncEnd(timestamp, thread(timestamp, taskId), title, id);
    }

    @Override
    public void annotationTextPop(long timestamp, @NonNull TaskId taskId, @NonNull String title) throws IOException {
        output.annotationTextPop(timestamp, thread(timestamp, taskId), title);
    }

    @Override
    public void annotationTextPush(long timestamp, @NonNull TaskId taskId, @NonNull String title,
            @NonNull AnnotationColour colour, @NonNull String text) throws IOException {
        output.annotationTextPush(timestamp, thread(timestamp, taskId), title, colour, text);
    }

    @Override
    public void atraceCounter(long timestamp, @NonNull String name, @NonNull TaskId taskId, long value)
            throws IOException {
        output.atraceCounter(timestamp, name, thread(timestamp, taskId), value);
    }

    @Override
    public void camJob(int viewUID, long startTime, long duration, int track, int jobUID, @NonNull String name,
            @NonNull AnnotationColour colour, int primaryDependency, int @NonNull [] dependencies)
            throws IOException {
        // CAM events carry no task, so they pass straight through without touching the tracker.
        output.camJob(viewUID, startTime, duration, track, jobUID, name, colour, primaryDependency, dependencies);
    }

    @Override
    public void camTrack(int viewUID, int parentTrack, int trackUID, @NonNull String name) throws IOException {
        output.camTrack(viewUID, parentTrack, trackUID, name);
    }

    @Override
    public void camView(int viewUID, @NonNull String name) throws IOException {
        output.camView(viewUID, name);
    }

    @Override
    public void idle(long timestamp, @NonNull ProcessingElementReference peReference, boolean online)
            throws IOException {
        // Idle state belongs only to a processing element, so no thread is looked up.
        output.idle(timestamp, peReference, online);
    }

    @Override
    public void schedSwitch(long timestamp, @NonNull ProcessingElementReference peReference, @NonNull TaskId taskId,
            @NonNull SchedulerSwitchReason reason) throws IOException {
        output.schedSwitch(timestamp, peReference, thread(timestamp, taskId), reason);
    }

    @Override
    public void speSample(int key, long timestamp, @NonNull ProcessingElementReference peReference,
            @NonNull TaskId taskId, long pc, @Nullable SpeOperationTypeClass opTypeClass, byte opTypeSubclass,
            long events, @NonNull TShortSet dataSource, @NonNull TByteShortMap counterMap) throws IOException {
        output.speSample(key, timestamp, peReference, thread(timestamp, taskId), pc, opTypeClass, opTypeSubclass,
                events, dataSource, counterMap);
    }

    @Override
    public void threadExit(long timestamp, @NonNull TaskId taskId) throws IOException {
        // The tracker is updated first, and the thread it returns for the ended task is what the
        // analysis stream receives.
        output.threadExit(timestamp, threadTracker.exit(timestamp, taskId));
    }

    @Override
    public void threadFork(long timestamp, @NonNull TaskId parentTaskId, @NonNull TaskId childTaskId)
            throws IOException {
        // A fork reaches only the tracker; nothing is sent to the output.
        threadTracker.fork(timestamp, parentTaskId, childTaskId);
    }

    @Override
    public void threadMMap(long timestamp, @NonNull TaskId taskId, long pgOff, long address, long length,
            @NonNull String filename) throws IOException {
        // Mappings likewise stay in the tracker, and the output is not called.
        threadTracker.mmap(timestamp, taskId, pgOff, address, length, filename);
    }

    @Override
    public void threadRename(long timestamp, @NonNull TaskId taskId, @NonNull String comm, boolean exec)
            throws IOException {
        // A rename, whether from exec or not, is recorded only in the tracker.
        threadTracker.rename(timestamp, taskId, comm, exec);
    }

    @Override
    public void threadImage(long timestamp, @NonNull TaskId taskId, @NonNull String image) throws IOException {
        threadTracker.image(timestamp, taskId, image);
    }

    @Override
    public void tracepointEvent(long timestamp, @Nullable TaskId taskId, @NonNull TracepointFormat tracepointFormat,
            byte @NonNull [] raw) throws IOException {
        // A tracepoint without a task goes out without a thread.
        output.tracepointEvent(timestamp, threadOrNull(timestamp, taskId), tracepointFormat, raw);
    }

    @Override
    public void warning(long timestamp, @NonNull TaskId taskId, @NonNull WarningItem warning) throws IOException {
        output.warning(timestamp, thread(timestamp, taskId), warning);
    }

    @Override
    public void warning(@NonNull WarningItem warning) throws IOException {
        // This overload has no time or task, so it is forwarded as is without touching the
        // tracker.
        output.warning(warning);
    }
}
