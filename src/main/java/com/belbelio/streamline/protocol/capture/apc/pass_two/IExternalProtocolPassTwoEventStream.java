/*
 * Receives decoded events whose timestamps are already mapped, each tagged with the task that
 * produced it. The annotation methods carry colour, text and channel numbers, and counter carries
 * a series key, a processing element and a value. createKernelAnnotationsCounterSeries defines a
 * series from its separate display fields. IGatorPassTwoEventStream extends this interface, so one
 * sink type serves both the kernel tracepoint decoder and the external decoders.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.analysis.model.KernelAnnotationSeriesKey;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.counters.CounterClass;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.protocol.misc.TaskId;

import java.io.IOException;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Events with mapped timestamps and the task that made them (null for system-wide), as the
 * kernel tracepoint and external decoders emit them.
 */
public interface IExternalProtocolPassTwoEventStream {
    /**
     * The task may be null here, so a marker can be system-wide; the text methods below require a
     * task.
     */
    void annotationMarker(long timestamp, @Nullable TaskId taskId, @NonNull AnnotationColour colour,
            @NonNull String text) throws IOException;

    /**
     * Text on a numbered channel of the task; annotationTextNameChannel names channels by the same
     * number.
     */
    void annotationText(long timestamp, @NonNull TaskId taskId, int channel, @NonNull AnnotationColour colour,
            @NonNull String text) throws IOException;

    /**
     * Names a channel of the task and places it in a numbered group.
     */
    void annotationTextNameChannel(long timestamp, @NonNull TaskId taskId, int channel, int group,
            @NonNull String name) throws IOException;

    /**
     * One counter value for a series on a processing element; a null task means the value belongs
     * to no task.
     */
    void counter(@NonNull ICounterSeriesKey counterKey, long timestamp, @NonNull ProcessingElementReference peReference,
            @Nullable TaskId taskId, long value) throws IOException;

    /**
     * Defines the series of a counter that the kernel annotates (gator_counter).
     */
    void createKernelAnnotationsCounterSeries(@NonNull KernelAnnotationSeriesKey counterKey, @NonNull String title,
            @NonNull String name, @Nullable String units, @NonNull String description,
            @NonNull CounterClass counterClass, @NonNull CounterDisplay display,
            @NonNull SeriesComposition seriesComposition, @NonNull GraphRenderingType renderingType,
            boolean isDelta, boolean averageCores, @NonNull AnnotationColour colour, double multiplier,
            @NonNull List<@NonNull String> activities, @NonNull List<@NonNull Integer> activityColours)
            throws IOException;
}
