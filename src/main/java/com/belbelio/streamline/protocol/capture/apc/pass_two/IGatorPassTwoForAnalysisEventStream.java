/*
 * Receives one VM's events after their tasks have been resolved to IUniqueThread values, in the
 * form the analysis database is written from. Compared with IGatorPassTwoEventStream, it adds
 * activityStop, annotationVisual, annotationTextNameGroup, gatorBacktrace, dynamic counter series,
 * and cam overloads that build jobs in steps. Counter series are defined from a CounterRecord
 * rather than from separate fields, and the two create methods throw no IOException. It extends
 * Closeable, so its owner ends it with close().
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.analysis.database.api.profiling.IBacktraceSource;
import com.belbelio.streamline.analysis.model.DynamicCounterSeriesKey;
import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.analysis.model.KernelAnnotationSeriesKey;
import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.xml.spe.SpeOperationTypeClass;
import com.belbelio.streamline.ftrace.TracepointFormat;
import com.belbelio.streamline.jni.common.WarningItem;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorPerVirtualMachineProtocolEventConsumer;

import gnu.trove.map.TByteShortMap;
import gnu.trove.set.TShortSet;

import java.io.Closeable;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The events of one VM in time order, with each task resolved to its unique thread: what the
 * analysis database is written from.
 */
public interface IGatorPassTwoForAnalysisEventStream extends Closeable {
    /**
     * Raw stack addresses for the thread; gatorBacktrace below carries executables and offsets
     * instead.
     */
    void absoluteBacktrace(long timestamp, IBacktraceSource backtraceSource,
            @NonNull ProcessingElementReference peReference, @NonNull IUniqueThread uniqueThread,
            long @NonNull [] addresses) throws IOException;

    /**
     * Ends the activity on the series without naming a new one, so unlike activitySwitch it has no
     * reason argument.
     */
    void activityStop(@NonNull ICounterSeriesKey counterKey, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable IUniqueThread uniqueThread,
            int activity) throws IOException;

    /**
     * The thread may be null, matching the nullable task of the pre-resolution call.
     */
    void activitySwitch(@NonNull ICounterSeriesKey counterKey, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable IUniqueThread uniqueThread,
            int activity, int reason) throws IOException;

    /**
     * The thread is required here, although the pre-resolution marker accepts a null task.
     */
    void annotationMarker(long timestamp, @NonNull IUniqueThread uniqueThread,
            @NonNull AnnotationColour colour, @NonNull String text) throws IOException;

    /**
     * Text on a numbered channel of the thread, named by annotationTextNameChannel.
     */
    void annotationText(long timestamp, @NonNull IUniqueThread uniqueThread, int channel,
            @NonNull AnnotationColour colour, @NonNull String text) throws IOException;

    /**
     * Begins an async annotation identified by title and id; annotationTextAsyncEnd with the same
     * title and id ends it.
     */
    void annotationTextAsync(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull String title,
            int id, @NonNull AnnotationColour colour, @NonNull String text) throws IOException;

    void annotationTextAsyncEnd(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull String title,
            int id) throws IOException;

    /**
     * Names a channel and places it in a group; annotationTextNameGroup names the group itself.
     */
    void annotationTextNameChannel(long timestamp, @NonNull IUniqueThread uniqueThread, int channel, int group,
            @NonNull String text) throws IOException;

    void annotationTextNameGroup(long timestamp, @NonNull IUniqueThread uniqueThread, int group,
            @NonNull String text) throws IOException;

    void annotationTextPop(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull String title)
            throws IOException;

    /**
     * Opens a nested annotation for the thread and title; annotationTextPop closes the innermost
     * one.
     */
    void annotationTextPush(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull String title,
            @NonNull AnnotationColour colour, @NonNull String text) throws IOException;

    /**
     * Annotation text with an image passed as raw bytes.
     */
    void annotationVisual(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull String text,
            byte @NonNull [] image) throws IOException;

    void atraceCounter(long timestamp, @NonNull String name, @NonNull IUniqueThread uniqueThread, long value)
            throws IOException;

    /**
     * camJob has three forms: without a thread, with a thread, and with a thread plus detail text;
     * each gives the whole job at once, from start and duration.
     */
    void camJob(int viewUID, long startTime, long duration, int track, int jobUID, @NonNull String name,
            @NonNull AnnotationColour colour, int primaryDependency, int @NonNull [] dependencies)
            throws IOException;

    void camJob(@NonNull IUniqueThread uniqueThread, int viewUID, long startTime, long duration, int track,
            int jobUID, @NonNull String name, @NonNull AnnotationColour colour, int primaryDependency,
            int @NonNull [] dependencies) throws IOException;

    void camJob(@NonNull IUniqueThread uniqueThread, int viewUID, long startTime, long duration, int track,
            int jobUID, @NonNull String name, @NonNull AnnotationColour colour, int primaryDependency,
            int @NonNull [] dependencies, @NonNull String detailText) throws IOException;

    /**
     * Sets the dependencies of a job at a timestamp, apart from its start and stop.
     */
    void camJobDependencies(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, int jobUID,
            int primaryDependency, int @NonNull [] dependencies) throws IOException;

    /**
     * The stepwise form of camJob: start places jobUID on a track at a timestamp, and camJobStop
     * later ends the same jobUID in the view.
     */
    void camJobStart(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, int track, int jobUID,
            @NonNull String name, @NonNull AnnotationColour colour) throws IOException;

    void camJobStart(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, int track, int jobUID,
            @NonNull String name, @NonNull AnnotationColour colour, @NonNull String detailText)
            throws IOException;

    void camJobStop(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, int jobUID)
            throws IOException;

    /**
     * camTrack and camView each come in two forms: one without a thread or time, and one with
     * both.
     */
    void camTrack(int viewUID, int parentTrack, int trackUID, @NonNull String name) throws IOException;

    void camTrack(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, int parentTrack,
            int trackUID, @NonNull String name) throws IOException;

    void camView(int viewUID, @NonNull String name) throws IOException;

    void camView(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, @NonNull String name)
            throws IOException;

    /**
     * One counter value for a series; a null thread means the value belongs to no thread.
     */
    void counter(@NonNull ICounterSeriesKey counterKey, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable IUniqueThread uniqueThread, long value)
            throws IOException;

    /**
     * Defines a series from a full CounterRecord; unlike the event calls, it declares no
     * IOException.
     */
    void createDynamicCounterSeries(@NonNull DynamicCounterSeriesKey counterKey,
            @NonNull CounterRecord counterRecord);

    void createKernelAnnotationsCounterSeries(@NonNull KernelAnnotationSeriesKey counterKey,
            @NonNull CounterRecord counterRecord);

    /**
     * appExecutablePath may be null, and the path array may hold null entries even though the
     * array itself is non-null.
     */
    void gatorBacktrace(long timestamp, IBacktraceSource backtraceSource,
            @NonNull ProcessingElementReference peReference, @NonNull IUniqueThread uniqueThread,
            @Nullable IExecutablePath appExecutablePath,
            @Nullable IExecutablePath @NonNull [] offsetExecutablePaths, long @NonNull [] offsets)
            throws IOException;

    void idle(long timestamp, @NonNull ProcessingElementReference peReference, boolean online)
            throws IOException;

    /**
     * The processing element switches to this thread, for the given reason.
     */
    void schedSwitch(long timestamp, @NonNull ProcessingElementReference peReference,
            @NonNull IUniqueThread uniqueThread,
            IGatorPerVirtualMachineProtocolEventConsumer.@NonNull SchedulerSwitchReason reason)
            throws IOException;

    /**
     * Exit is the only thread lifecycle call here: identity is already resolved, so fork, rename,
     * image and mmap have no counterpart.
     */
    void threadExit(long timestamp, @NonNull IUniqueThread uniqueThread) throws IOException;

    /**
     * The thread may be null for tracepoints that belong to no thread.
     */
    void tracepointEvent(long timestamp, @Nullable IUniqueThread uniqueThread,
            @NonNull TracepointFormat tracepointFormat, byte @NonNull [] raw) throws IOException;

    /**
     * Two warning forms: one tied to a time and thread, and one tied to neither.
     */
    void warning(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull WarningItem warning)
            throws IOException;

    void warning(@NonNull WarningItem warning) throws IOException;

    /**
     * A sample at pc on a processing element; opTypeClass may be null.
     */
    void speSample(int key, long timestamp, @NonNull ProcessingElementReference peReference,
            @NonNull IUniqueThread uniqueThread, long pc, @Nullable SpeOperationTypeClass opTypeClass,
            byte opTypeSubclass, long events, @NonNull TShortSet dataSource, @NonNull TByteShortMap counterMap)
            throws IOException;
}
