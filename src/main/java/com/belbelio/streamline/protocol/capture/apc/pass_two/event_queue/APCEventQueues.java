/*
 * Merges the event streams of all VMs into one queue ordered by time. Each VM writes through its
 * own QueueingStream, which wraps every call in a deferred action stamped with a timestamp and a
 * global sequence number. flushUpTo and flushAll pop the actions in that order and replay them on
 * the target stream that targetProvider gives for the event's VM. After that, the chained next
 * queue is flushed to the same point. Calls made after a flush are still ordered against each
 * other, but never against events that were already dispatched.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two.event_queue;

import com.belbelio.streamline.analysis.database.api.profiling.IBacktraceSource;
import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.analysis.model.KernelAnnotationSeriesKey;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.counters.CounterClass;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.xml.spe.SpeOperationTypeClass;
import com.belbelio.streamline.ftrace.TracepointFormat;
import com.belbelio.streamline.jni.common.WarningItem;
import com.belbelio.streamline.protocol.capture.apc.pass_two.IGatorPassTwoEventStream;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorPerVirtualMachineProtocolEventConsumer.SchedulerSwitchReason;
import com.belbelio.streamline.protocol.misc.TaskId;
import com.belbelio.streamline.protocol.misc.event_queue.IFlushableEventQueue;
import com.belbelio.utils.function.IThrowingConsumer;

import gnu.trove.map.TByteShortMap;
import gnu.trove.set.TShortSet;

import java.io.IOException;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.LongFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One queue for the events of every VM: each VM's decoders write to a queueing stream, and a
 * flush hands the queued events on in timestamp order (in queueing order for equal timestamps) to
 * the VM's target stream. An event without a timestamp of its own takes that of the last event
 * queued for its VM, so it keeps its place among the events around it.
 */
public class APCEventQueues implements IFlushableEventQueue {

    /**
     * One deferred call. The action replays the original call on whatever stream it is given.
     */
    private static final class Event {
        final long timestamp;
        /**
         * Ties between equal timestamps break by this value, so events at the same time keep their
         * queueing order, even across VMs.
         */
        final long sequence;
        /**
         * Picks the target stream through targetProvider at dispatch time, not at queueing time.
         */
        final long vmUID;
        final @NonNull IThrowingConsumer<@NonNull IGatorPassTwoEventStream, IOException> action;

        Event(long timestamp, long sequence, long vmUID,
                @NonNull IThrowingConsumer<@NonNull IGatorPassTwoEventStream, IOException> action) {
            this.timestamp = timestamp;
            this.sequence = sequence;
            this.vmUID = vmUID;
            this.action = action;
        }
    }

    /**
     * Flushed after this queue, so events that the targets pass on to it during this flush are
     * flushed in the same call.
     */
    private final @Nullable IFlushableEventQueue next;
    private final @NonNull LongFunction<@NonNull IGatorPassTwoEventStream> targetProvider;
    /**
     * Orders events by timestamp, then by sequence. For example, events queued as (t=5, seq 0),
     * (t=3, seq 1), (t=5, seq 2) come out as seq 1, seq 0, seq 2.
     */
    private final @NonNull PriorityQueue<@NonNull Event> queue = new PriorityQueue<>((a, b) -> {
        int r = Long.compare(a.timestamp, b.timestamp);
        return (r != 0) ? r : Long.compare(a.sequence, b.sequence);
    });
    /**
     * Shared by every QueueingStream of this object, so the sequence numbers are unique and
     * increasing across VMs.
     */
    private long sequence;

    /**
     * @param next a queue that the targets feed, flushed to the same time after this one, or null
     * @param targetProvider the stream that receives the events of a VM
     */
    public APCEventQueues(@Nullable IFlushableEventQueue next,
            @NonNull LongFunction<@NonNull IGatorPassTwoEventStream> targetProvider) {
        this.next = next;
        this.targetProvider = targetProvider;
    }

    @Override
    public void flushUpTo(long timestamp) throws IOException {
        // Events at exactly the given timestamp are dispatched too. Later events stay queued for a
        // later flush.
        while (!queue.isEmpty() && (queue.peek().timestamp <= timestamp)) {
            dispatch(queue.poll());
        }
        // Copied to a local so that the null check and the call see the same value.
        final IFlushableEventQueue next = this.next;
        if (next != null) {
            next.flushUpTo(timestamp);
        }
    }

    @Override
    public void flushAll() throws IOException {
        // Dispatches everything, whatever its timestamp, including untimed events that still carry
        // Long.MIN_VALUE.
        while (!queue.isEmpty()) {
            dispatch(queue.poll());
        }
        final IFlushableEventQueue next = this.next;
        if (next != null) {
            next.flushAll();
        }
    }

    /**
     * Each call makes a new stream with its own last timestamp. Two streams for one VM therefore
     * do not share the time given to their untimed events.
     */
    public @NonNull IGatorPassTwoEventStream getQueueingEventStreamFor(long vmUID) {
        return new QueueingStream(vmUID);
    }

    private void dispatch(@NonNull Event event) throws IOException {
        // targetProvider is asked for the VM's stream on every dispatch.
        event.action.accept(targetProvider.apply(event.vmUID));
    }

    /**
     * Records each call, with its timestamp, for the VM's target.
     */
    private final class QueueingStream implements IGatorPassTwoEventStream {
        /**
         * Tags every queued event, so that dispatch can pick this VM's target.
         */
        private final long vmUID;
        /**
         * Untimed events queued before any timed one get this value. They sort ahead of every
         * timed event and go out on the first flush.
         */
        private long lastTimestamp = Long.MIN_VALUE;

        QueueingStream(long vmUID) {
            this.vmUID = vmUID;
        }

        /**
         * Every timed call records its timestamp so that later untimed calls inherit it.
         */
        private void queue(long timestamp,
                @NonNull IThrowingConsumer<@NonNull IGatorPassTwoEventStream, IOException> action) {
            lastTimestamp = timestamp;
            // The lambda keeps references to the caller's arguments, arrays and trove collections
            // included. Changing them before the flush changes what is replayed.
            queue.add(new Event(timestamp, sequence++, vmUID, action));
        }

        /**
         * For calls without a timestamp. They take the last timed event's time of this stream, and
         * their sequence number places them after it.
         */
        private void queue(@NonNull IThrowingConsumer<@NonNull IGatorPassTwoEventStream, IOException> action) {
            queue(lastTimestamp, action);
        }

        @Override
        public void annotationMarker(long timestamp, @Nullable TaskId taskId, @NonNull AnnotationColour colour,
                @NonNull String text) {
            // Each method below queues a lambda that repeats the same call, with the same
            // arguments, on the target stream.
            queue(timestamp, s -> s.annotationMarker(timestamp, taskId, colour, text));
        }

        @Override
        public void annotationText(long timestamp, @NonNull TaskId taskId, int channel,
                @NonNull AnnotationColour colour, @NonNull String text) {
            queue(timestamp, s -> s.annotationText(timestamp, taskId, channel, colour, text));
        }

        @Override
        public void annotationTextNameChannel(long timestamp, @NonNull TaskId taskId, int channel, int group,
                @NonNull String name) {
            queue(timestamp, s -> s.annotationTextNameChannel(timestamp, taskId, channel, group, name));
        }

        @Override
        public void counter(@NonNull ICounterSeriesKey counterKey, long timestamp,
                @NonNull ProcessingElementReference peReference, @Nullable TaskId taskId, long value) {
            queue(timestamp, s -> s.counter(counterKey, timestamp, peReference, taskId, value));
        }

        @Override
        public void createKernelAnnotationsCounterSeries(@NonNull KernelAnnotationSeriesKey counterKey,
                @NonNull String title, @NonNull String name, @Nullable String units, @NonNull String description,
                @NonNull CounterClass counterClass, @NonNull CounterDisplay display,
                @NonNull SeriesComposition seriesComposition, @NonNull GraphRenderingType renderingType,
                boolean isDelta, boolean averageCores, @NonNull AnnotationColour colour, double multiplier,
                @NonNull List<@NonNull String> activities, @NonNull List<@NonNull Integer> activityColours) {
            // No timestamp is passed, so the series creation is ordered just after this VM's last
            // timed event. It therefore comes before events queued later with a later time.
            queue(s -> s.createKernelAnnotationsCounterSeries(counterKey, title, name, units, description,
                    counterClass, display, seriesComposition, renderingType, isDelta, averageCores, colour,
                    multiplier, activities, activityColours));
        }

        @Override
        public void absoluteBacktrace(long timestamp, @NonNull IBacktraceSource backtraceSource,
                @NonNull ProcessingElementReference peReference, @NonNull TaskId taskId,
                long @NonNull [] addresses) {
            queue(timestamp, s -> s.absoluteBacktrace(timestamp, backtraceSource, peReference, taskId, addresses));
        }

        @Override
        public void activitySwitch(@NonNull ICounterSeriesKey counterKey, long timestamp,
                @NonNull ProcessingElementReference peReference, @Nullable TaskId taskId, int activity,
                int reason) {
            queue(timestamp, s -> s.activitySwitch(counterKey, timestamp, peReference, taskId, activity, reason));
        }

        @Override
        public void annotationTextAsync(long timestamp, @NonNull TaskId taskId, @NonNull String title, int id,
                @NonNull AnnotationColour colour, @NonNull String text) {
            queue(timestamp, s -> s.annotationTextAsync(timestamp, taskId, title, id, colour, text));
        }

        @Override
        public void annotationTextAsyncEnd(long timestamp, @NonNull TaskId taskId, @NonNull String title, int id) {
            queue(timestamp, s -> s.annotationTextAsyncEnd(timestamp, taskId, title, id));
        }

        @Override
        public void annotationTextPop(long timestamp, @NonNull TaskId taskId, @NonNull String title) {
            queue(timestamp, s -> s.annotationTextPop(timestamp, taskId, title));
        }

        @Override
        public void annotationTextPush(long timestamp, @NonNull TaskId taskId, @NonNull String title,
                @NonNull AnnotationColour colour, @NonNull String text) {
            queue(timestamp, s -> s.annotationTextPush(timestamp, taskId, title, colour, text));
        }

        @Override
        public void atraceCounter(long timestamp, @NonNull String name, @NonNull TaskId taskId, long value) {
            queue(timestamp, s -> s.atraceCounter(timestamp, name, taskId, value));
        }

        @Override
        public void camJob(int viewUID, long startTime, long duration, int track, int jobUID, @NonNull String name,
                @NonNull AnnotationColour colour, int primaryDependency, int @NonNull [] dependencies) {
            // Ordered by the job's start time. The duration plays no part in the order.
            queue(startTime, s -> s.camJob(viewUID, startTime, duration, track, jobUID, name, colour,
                    primaryDependency, dependencies));
        }

        @Override
        public void camTrack(int viewUID, int parentTrack, int trackUID, @NonNull String name) {
            // Untimed, like camView. The track keeps its place right after the VM's last timed
            // event.
            queue(s -> s.camTrack(viewUID, parentTrack, trackUID, name));
        }

        @Override
        public void camView(int viewUID, @NonNull String name) {
            queue(s -> s.camView(viewUID, name));
        }

        @Override
        public void idle(long timestamp, @NonNull ProcessingElementReference peReference, boolean online) {
            queue(timestamp, s -> s.idle(timestamp, peReference, online));
        }

        @Override
        public void schedSwitch(long timestamp, @NonNull ProcessingElementReference peReference,
                @NonNull TaskId taskId, @NonNull SchedulerSwitchReason reason) {
            queue(timestamp, s -> s.schedSwitch(timestamp, peReference, taskId, reason));
        }

        @Override
        public void speSample(int key, long timestamp, @NonNull ProcessingElementReference peReference,
                @NonNull TaskId taskId, long pc, @Nullable SpeOperationTypeClass opTypeClass, byte opTypeSubclass,
                long events, @NonNull TShortSet dataSource, @NonNull TByteShortMap counterMap) {
            queue(timestamp, s -> s.speSample(key, timestamp, peReference, taskId, pc, opTypeClass, opTypeSubclass,
                    events, dataSource, counterMap));
        }

        @Override
        public void threadExit(long timestamp, @NonNull TaskId taskId) {
            queue(timestamp, s -> s.threadExit(timestamp, taskId));
        }

        @Override
        public void threadFork(long timestamp, @NonNull TaskId parentTaskId, @NonNull TaskId childTaskId) {
            queue(timestamp, s -> s.threadFork(timestamp, parentTaskId, childTaskId));
        }

        @Override
        public void threadMMap(long timestamp, @NonNull TaskId taskId, long pgOff, long address, long length,
                @NonNull String filename) {
            queue(timestamp, s -> s.threadMMap(timestamp, taskId, pgOff, address, length, filename));
        }

        @Override
        public void threadRename(long timestamp, @NonNull TaskId taskId, @NonNull String comm, boolean exec) {
            queue(timestamp, s -> s.threadRename(timestamp, taskId, comm, exec));
        }

        @Override
        public void threadImage(long timestamp, @NonNull TaskId taskId, @NonNull String image) {
            queue(timestamp, s -> s.threadImage(timestamp, taskId, image));
        }

        @Override
        public void tracepointEvent(long timestamp, @Nullable TaskId taskId,
                @NonNull TracepointFormat tracepointFormat, byte @NonNull [] raw) {
            queue(timestamp, s -> s.tracepointEvent(timestamp, taskId, tracepointFormat, raw));
        }

        @Override
        public void warning(long timestamp, @NonNull TaskId taskId, @NonNull WarningItem warning) {
            // This overload has a timestamp and is ordered by it. The overload below inherits the
            // last timestamp instead.
            queue(timestamp, s -> s.warning(timestamp, taskId, warning));
        }

        @Override
        public void warning(@NonNull WarningItem warning) {
            queue(s -> s.warning(warning));
        }
    }
}
