/*
 * Receives everything one VM's decoders produce: scheduling and idle changes, thread lifecycle,
 * backtraces, annotations, cam views, tracks and jobs, SPE samples, tracepoints and warnings.
 * Tasks here are raw TaskIds. The thread calls (fork, exit, rename, image, mmap) carry the same
 * arguments as the matching IUniqueThreadTracker methods. IGatorPassTwoForAnalysisEventStream
 * takes the same events with IUniqueThread in place of TaskId.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.analysis.database.api.profiling.IBacktraceSource;
import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.xml.spe.SpeOperationTypeClass;
import com.belbelio.streamline.ftrace.TracepointFormat;
import com.belbelio.streamline.jni.common.WarningItem;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorPerVirtualMachineProtocolEventConsumer.SchedulerSwitchReason;
import com.belbelio.streamline.protocol.misc.TaskId;

import gnu.trove.map.TByteShortMap;
import gnu.trove.set.TShortSet;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The events of one VM with mapped timestamps and their tasks not yet resolved to unique
 * threads: what the decoders emit, before they are put in time order.
 */
public interface IGatorPassTwoEventStream extends IExternalProtocolPassTwoEventStream {
    /**
     * A backtrace given as raw addresses; the analysis stream's gatorBacktrace takes executable
     * paths and offsets instead.
     */
    void absoluteBacktrace(long timestamp, @NonNull IBacktraceSource backtraceSource,
            @NonNull ProcessingElementReference peReference, @NonNull TaskId taskId, long @NonNull [] addresses)
            throws IOException;

    /**
     * Switches the activity on a counter series; the task may be null, and reason is an int code.
     */
    void activitySwitch(@NonNull ICounterSeriesKey counterKey, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable TaskId taskId, int activity, int reason)
            throws IOException;

    /**
     * Begins an async annotation identified by title and id; annotationTextAsyncEnd with the same
     * title and id ends it.
     */
    void annotationTextAsync(long timestamp, @NonNull TaskId taskId, @NonNull String title, int id,
            @NonNull AnnotationColour colour, @NonNull String text) throws IOException;

    void annotationTextAsyncEnd(long timestamp, @NonNull TaskId taskId, @NonNull String title, int id)
            throws IOException;

    /**
     * Closes the annotation most recently pushed for this task and title.
     */
    void annotationTextPop(long timestamp, @NonNull TaskId taskId, @NonNull String title) throws IOException;

    /**
     * Opens a nested annotation for the task and title; each push is expected to be closed by
     * annotationTextPop.
     */
    void annotationTextPush(long timestamp, @NonNull TaskId taskId, @NonNull String title,
            @NonNull AnnotationColour colour, @NonNull String text) throws IOException;

    /**
     * A counter named by a string rather than by a series key, together with the task that set it.
     */
    void atraceCounter(long timestamp, @NonNull String name, @NonNull TaskId taskId, long value) throws IOException;

    /**
     * A whole job given by start time and duration on a track of a view, with no task attached.
     */
    void camJob(int viewUID, long startTime, long duration, int track, int jobUID, @NonNull String name,
            @NonNull AnnotationColour colour, int primaryDependency, int @NonNull [] dependencies) throws IOException;

    /**
     * Adds track trackUID under parentTrack in view viewUID.
     */
    void camTrack(int viewUID, int parentTrack, int trackUID, @NonNull String name) throws IOException;

    void camView(int viewUID, @NonNull String name) throws IOException;

    /**
     * The processing element's state changes; online gives the new state.
     */
    void idle(long timestamp, @NonNull ProcessingElementReference peReference, boolean online) throws IOException;

    /**
     * The processing element switches to this task, for the given reason.
     */
    void schedSwitch(long timestamp, @NonNull ProcessingElementReference peReference, @NonNull TaskId taskId,
            @NonNull SchedulerSwitchReason reason) throws IOException;

    /**
     * A sample at pc; opTypeClass may be null, dataSource is a set of shorts, and counterMap maps
     * byte keys to short values.
     */
    void speSample(int key, long timestamp, @NonNull ProcessingElementReference peReference, @NonNull TaskId taskId,
            long pc, @Nullable SpeOperationTypeClass opTypeClass, byte opTypeSubclass, long events,
            @NonNull TShortSet dataSource, @NonNull TByteShortMap counterMap) throws IOException;

    /**
     * In LinuxThreadTracker, an exit frees the unique thread, so a later reuse of the thread ID
     * gets a new one.
     */
    void threadExit(long timestamp, @NonNull TaskId taskId) throws IOException;

    /**
     * Both tasks are given so the child can be linked to its parent.
     */
    void threadFork(long timestamp, @NonNull TaskId parentTaskId, @NonNull TaskId childTaskId) throws IOException;

    /**
     * A file mapped into the task's address space.
     */
    void threadMMap(long timestamp, @NonNull TaskId taskId, long pgOff, long address, long length,
            @NonNull String filename) throws IOException;

    /**
     * The task's name (comm) changed; exec is true when it changed because the task ran a new image.
     */
    void threadRename(long timestamp, @NonNull TaskId taskId, @NonNull String comm, boolean exec) throws IOException;

    /**
     * The task's process runs the image (its executable's path).
     */
    void threadImage(long timestamp, @NonNull TaskId taskId, @NonNull String image) throws IOException;

    /**
     * A raw tracepoint payload with its format; the task may be null for events that belong to no
     * task.
     */
    void tracepointEvent(long timestamp, @Nullable TaskId taskId, @NonNull TracepointFormat tracepointFormat,
            byte @NonNull [] raw) throws IOException;

    /**
     * A warning tied to a time and a task.
     */
    void warning(long timestamp, @NonNull TaskId taskId, @NonNull WarningItem warning) throws IOException;

    /**
     * A warning tied to no time or task.
     */
    void warning(@NonNull WarningItem warning) throws IOException;
}
