/*
 * Receives a decoder's events but keeps only the smallest and largest raw timestamp among the
 * timed ones. takeEntries then reports that span for the whole chunk and resets it. The caller
 * therefore calls takeEntries once after each chunk it decodes, before feeding the next; otherwise
 * the spans of adjacent chunks merge into one.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.jni.common.WarningItem;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.capture.apc.time.Timestamp;
import com.belbelio.streamline.protocol.misc.TaskId;

import java.util.Collections;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Keeps only the earliest and latest raw time of the events that a decoder emits, so that the
 * chunk it decoded can be placed on the time line.
 */
public final class TimestampTrackingExternalProtocolEventStream implements IExternalProtocolEventStream {
    /**
     * The bytes of a chunk and the span of the events decoded from it.
     */
    public static final class Entry {
        /**
         * Start of the chunk's bytes; takeEntries always gives 0.
         */
        public final int offset;
        /**
         * Number of bytes in the chunk; takeEntries sets it to its frameLength argument.
         */
        public final int length;
        /**
         * {@link Timestamp#BEFORE_START} when the bytes gave no event
         */
        public final @NonNull Timestamp earliestTimestamp;
        /**
         * null when the bytes gave no event
         */
        public final @Nullable Timestamp latestTimestamp;

        public Entry(int offset, int length, @NonNull Timestamp earliestTimestamp, @Nullable Timestamp latestTimestamp) {
            this.offset = offset;
            this.length = length;
            this.earliestTimestamp = earliestTimestamp;
            this.latestTimestamp = latestTimestamp;
        }
    }

    /**
     * Earliest time seen since the last takeEntries; null until the first timed event.
     */
    private @Nullable Timestamp earliest;
    /**
     * Latest time seen so far. A later event replaces it only when its time is strictly greater,
     * so an equal time keeps the first Timestamp.
     */
    private @Nullable Timestamp latest;

    /**
     * @return one entry for the whole chunk of frameLength bytes, with the span of the events seen
     *         since the last call; the span starts again empty
     */
    public @NonNull Iterable<@NonNull Entry> takeEntries(int frameLength) {
        // Both fields are read before they are cleared, so the entry holds this chunk's span while
        // the next chunk starts from nothing. A chunk with no timed events gets BEFORE_START as
        // its earliest time and null as its latest.
        final @Nullable Timestamp first = earliest;
        final Entry entry = new Entry(0, frameLength, first != null ? first : Timestamp.BEFORE_START, latest);
        earliest = null;
        latest = null;
        return Collections.singletonList(entry);
    }

    /**
     * Called by every timed event, including camJob with its start time. The ordering is
     * Timestamp's own, so times on different clock sources are compared as Timestamp defines.
     * Example: events at 30, 10 and 20 on one clock leave 10 as the earliest and 30 as the latest.
     */
    private void track(@NonNull ClockSource clockSource, long timestamp) {
        final Timestamp t = new Timestamp(clockSource, timestamp);
        final @Nullable Timestamp last = latest;
        earliest = Timestamp.min(earliest, t);
        latest = (last == null || last.compareTo(t) < 0) ? t : last;
    }

    @Override
    public void activitySwitch(@NonNull ICounterSeriesKey counterKey, @NonNull ClockSource clockSource, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable TaskId taskId, int activity, int reason) {
        track(clockSource, timestamp);
    }

    @Override
    public void annotationMarker(@NonNull ClockSource clockSource, long timestamp, @Nullable TaskId taskId,
            @NonNull AnnotationColour colour, @NonNull String text) {
        track(clockSource, timestamp);
    }

    @Override
    public void annotationTextAsync(@NonNull ClockSource clockSource, long timestamp, @NonNull TaskId taskId,
            @NonNull String title, int id, @NonNull AnnotationColour colour, @NonNull String text) {
        track(clockSource, timestamp);
    }

    @Override
    public void annotationTextAsyncEnd(@NonNull ClockSource clockSource, long timestamp, @NonNull TaskId taskId,
            @NonNull String title, int id) {
        track(clockSource, timestamp);
    }

    @Override
    public void annotationTextPop(@NonNull ClockSource clockSource, long timestamp, @NonNull TaskId taskId,
            @NonNull String title) {
        track(clockSource, timestamp);
    }

    @Override
    public void annotationTextPush(@NonNull ClockSource clockSource, long timestamp, @NonNull TaskId taskId,
            @NonNull String title, @NonNull AnnotationColour colour, @NonNull String text) {
        track(clockSource, timestamp);
    }

    @Override
    public void atraceCounter(@NonNull ClockSource clockSource, long timestamp, @NonNull String name,
            @NonNull TaskId taskId, long value) {
        track(clockSource, timestamp);
    }

    @Override
    public void camJob(int viewUID, @NonNull ClockSource clockSource, long startTime, long duration, int trackUID,
            int jobUID, @NonNull String name, @NonNull AnnotationColour colour, int primaryDependency,
            int @NonNull [] dependencies) {
        track(clockSource, startTime);
    }

    /**
     * Untimed events do not widen the span, so a chunk that holds only CAM tracks, CAM views or
     * warnings is reported as having no events.
     */
    @Override
    public void camTrack(int viewUID, int parentTrackUID, int trackUID, @NonNull String name) {
    }

    @Override
    public void camView(int viewUID, @NonNull String name) {
    }

    @Override
    public void counter(@NonNull ICounterSeriesKey counterKey, @NonNull ClockSource clockSource, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable TaskId taskId, long value) {
        track(clockSource, timestamp);
    }

    @Override
    public void warning(@NonNull WarningItem warning) {
    }
}
