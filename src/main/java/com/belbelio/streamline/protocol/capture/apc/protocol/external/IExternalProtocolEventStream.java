/*
 * Receives the events that external-channel decoders produce, one call per event. Each timed call
 * carries a raw timestamp together with the clock it was read on. An implementation either maps
 * that time onto the capture's time line, as TimestampMappingExternalProtocolEventStream does, or
 * only inspects it, as TimestampTrackingExternalProtocolEventStream does. The CAM track and view
 * calls and warnings carry no time at all.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.jni.common.WarningItem;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.misc.TaskId;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The events that external channels decode to, with raw timestamps on the clock they name.
 */
public interface IExternalProtocolEventStream {
    /**
     * Both shown implementations pass activity and reason through untouched; only the timestamp is
     * mapped or tracked.
     */
    void activitySwitch(@NonNull ICounterSeriesKey counterKey, @NonNull ClockSource clockSource, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable TaskId taskId, int activity, int reason)
            throws IOException;

    void annotationMarker(@NonNull ClockSource clockSource, long timestamp, @Nullable TaskId taskId,
            @NonNull AnnotationColour colour, @NonNull String text) throws IOException;

    void annotationTextAsync(@NonNull ClockSource clockSource, long timestamp, @NonNull TaskId taskId,
            @NonNull String title, int id, @NonNull AnnotationColour colour, @NonNull String text) throws IOException;

    void annotationTextAsyncEnd(@NonNull ClockSource clockSource, long timestamp, @NonNull TaskId taskId,
            @NonNull String title, int id) throws IOException;

    void annotationTextPop(@NonNull ClockSource clockSource, long timestamp, @NonNull TaskId taskId,
            @NonNull String title) throws IOException;

    void annotationTextPush(@NonNull ClockSource clockSource, long timestamp, @NonNull TaskId taskId,
            @NonNull String title, @NonNull AnnotationColour colour, @NonNull String text) throws IOException;

    void atraceCounter(@NonNull ClockSource clockSource, long timestamp, @NonNull String name,
            @NonNull TaskId taskId, long value) throws IOException;

    /**
     * startTime is a raw time on clockSource. duration travels beside it, and the shown
     * implementations map or track only startTime.
     */
    void camJob(int viewUID, @NonNull ClockSource clockSource, long startTime, long duration, int trackUID,
            int jobUID, @NonNull String name, @NonNull AnnotationColour colour, int primaryDependency,
            int @NonNull [] dependencies) throws IOException;

    /**
     * Carries no time, so the mapping stream passes it on unchanged and the tracking stream
     * ignores it.
     */
    void camTrack(int viewUID, int parentTrackUID, int trackUID, @NonNull String name) throws IOException;

    void camView(int viewUID, @NonNull String name) throws IOException;

    void counter(@NonNull ICounterSeriesKey counterKey, @NonNull ClockSource clockSource, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable TaskId taskId, long value) throws IOException;

    /**
     * Untimed: the mapping stream forwards it as it is, and the tracking stream leaves it out of
     * the span.
     */
    void warning(@NonNull WarningItem warning) throws IOException;
}
