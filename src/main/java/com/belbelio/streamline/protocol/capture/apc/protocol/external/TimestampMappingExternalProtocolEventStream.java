/*
 * Adapts the external-channel event interface to a VM's pass-two stream. Each timed call has its
 * clock source and raw timestamp turned into a capture time by the mapper, and is then forwarded
 * with all its other arguments unchanged. Untimed calls (CAM tracks and views, warnings) go
 * straight through. It keeps no state beyond the mapper and the output, so events reach the output
 * in the order the decoder makes them.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.jni.common.WarningItem;
import com.belbelio.streamline.protocol.capture.apc.pass_two.IGatorPassTwoEventStream;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.capture.apc.time.ITimestampMapper;
import com.belbelio.streamline.protocol.misc.TaskId;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes the events of an external channel on to a VM's pass-two stream, with their raw times
 * mapped onto the capture's time line.
 */
public final class TimestampMappingExternalProtocolEventStream implements IExternalProtocolEventStream {
    /**
     * Turns a clock source and a raw time into the single time value the pass-two stream takes; it
     * is consulted once per timed event.
     */
    private final @NonNull ITimestampMapper mapper;
    /**
     * Every call ends up here, untimed ones included.
     */
    private final @NonNull IGatorPassTwoEventStream output;

    public TimestampMappingExternalProtocolEventStream(@NonNull ITimestampMapper mapper,
            @NonNull IGatorPassTwoEventStream output) {
        this.mapper = mapper;
        this.output = output;
    }

    @Override
    public void activitySwitch(@NonNull ICounterSeriesKey counterKey, @NonNull ClockSource clockSource, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable TaskId taskId, int activity, int reason)
            throws IOException {
        // The mapper consumes the clock source, which is not passed on: the output only sees the
        // mapped time.
        output.activitySwitch(counterKey, mapper.mapTimestamp(clockSource, timestamp), peReference, taskId, activity,
                reason);
    }

    @Override
    public void annotationMarker(@NonNull ClockSource clockSource, long timestamp, @Nullable TaskId taskId,
            @NonNull AnnotationColour colour, @NonNull String text) throws IOException {
        output.annotationMarker(mapper.mapTimestamp(clockSource, timestamp), taskId, colour, text);
    }

    @Override
    public void annotationTextAsync(@NonNull ClockSource clockSource, long timestamp, @NonNull TaskId taskId,
            @NonNull String title, int id, @NonNull AnnotationColour colour, @NonNull String text) throws IOException {
        // id and title are forwarded unchanged, so pairing this call with a later
        // annotationTextAsyncEnd that carries the same values is left to the output.
        output.annotationTextAsync(mapper.mapTimestamp(clockSource, timestamp), taskId, title, id, colour, text);
    }

    @Override
    public void annotationTextAsyncEnd(@NonNull ClockSource clockSource, long timestamp, @NonNull TaskId taskId,
            @NonNull String title, int id) throws IOException {
        output.annotationTextAsyncEnd(mapper.mapTimestamp(clockSource, timestamp), taskId, title, id);
    }

    @Override
    public void annotationTextPop(@NonNull ClockSource clockSource, long timestamp, @NonNull TaskId taskId,
            @NonNull String title) throws IOException {
        output.annotationTextPop(mapper.mapTimestamp(clockSource, timestamp), taskId, title);
    }

    @Override
    public void annotationTextPush(@NonNull ClockSource clockSource, long timestamp, @NonNull TaskId taskId,
            @NonNull String title, @NonNull AnnotationColour colour, @NonNull String text) throws IOException {
        output.annotationTextPush(mapper.mapTimestamp(clockSource, timestamp), taskId, title, colour, text);
    }

    @Override
    public void atraceCounter(@NonNull ClockSource clockSource, long timestamp, @NonNull String name,
            @NonNull TaskId taskId, long value) throws IOException {
        output.atraceCounter(mapper.mapTimestamp(clockSource, timestamp), name, taskId, value);
    }

    @Override
    public void camJob(int viewUID, @NonNull ClockSource clockSource, long startTime, long duration, int trackUID,
            int jobUID, @NonNull String name, @NonNull AnnotationColour colour, int primaryDependency,
            int @NonNull [] dependencies) throws IOException {
        // Only startTime is mapped. duration is forwarded unchanged, so it stays in whatever units
        // the decoder gave it.
        output.camJob(viewUID, mapper.mapTimestamp(clockSource, startTime), duration, trackUID, jobUID, name, colour,
                primaryDependency, dependencies);
    }

    @Override
    public void camTrack(int viewUID, int parentTrackUID, int trackUID, @NonNull String name) throws IOException {
        // There is no time to map, so the call is forwarded as it is.
        output.camTrack(viewUID, parentTrackUID, trackUID, name);
    }

    @Override
    public void camView(int viewUID, @NonNull String name) throws IOException {
        output.camView(viewUID, name);
    }

    @Override
    public void counter(@NonNull ICounterSeriesKey counterKey, @NonNull ClockSource clockSource, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable TaskId taskId, long value) throws IOException {
        // Follows the same pattern as activitySwitch: the counter key, processing element and task
        // pass through, and only the time is converted.
        output.counter(counterKey, mapper.mapTimestamp(clockSource, timestamp), peReference, taskId, value);
    }

    @Override
    public void warning(@NonNull WarningItem warning) throws IOException {
        // Warnings carry no time and are forwarded as they are.
        output.warning(warning);
    }
}
