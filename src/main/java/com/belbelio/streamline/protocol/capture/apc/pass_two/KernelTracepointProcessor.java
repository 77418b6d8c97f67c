/*
 * Turns gator_-prefixed kernel tracepoint records into annotation events on a pass-two output
 * stream. Callers use isKernelTracepoint to pick records, then pass each record's raw bytes to
 * processTracepointData, which dispatches on the tracepoint name and decodes fields through the
 * TracepointFormat. Bookmark records become markers, text records become annotation text on named
 * channels, and counter records become samples of counter series. Each series and channel is
 * defined on the output the first time its key appears. The per-instance maps remember these keys,
 * so later records only emit data.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.analysis.model.KernelAnnotationSeriesKey;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.counters.CounterClass;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.ftrace.TracepointFormat;
import com.belbelio.streamline.protocol.misc.TaskId;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Converts the gator_* specific tracepoints into Streamline annotations.
 */
public class KernelTracepointProcessor implements IKernelTracepointProcessor {

    /**
     * isKernelTracepoint accepts only records whose tracepoint name starts with this prefix, and
     * processTracepointData handles only the three names below.
     */
    private static final @NonNull String GATOR_PREFIX = "gator_";
    private static final @NonNull String TRACEPOINT_GATOR_BOOKMARK = GATOR_PREFIX + "bookmark";
    private static final @NonNull String TRACEPOINT_GATOR_TEXT = GATOR_PREFIX + "text";
    private static final @NonNull String TRACEPOINT_GATOR_COUNTER = GATOR_PREFIX + "counter";

    /**
     * These field names are looked up by name in each record through the TracepointFormat, so they
     * must match the field names in the tracepoint's format description.
     */
    private static final @NonNull String FIELD_TID = "tid";
    private static final @NonNull String FIELD_LABEL = "label";
    private static final @NonNull String FIELD_COLOR = "color";
    private static final @NonNull String FIELD_CHANNEL = "channel";
    private static final @NonNull String FIELD_VALUE = "value";
    private static final @NonNull String FIELD_IS_DELTA = "isdelta";
    private static final @NonNull String FIELD_TITLE = "title";
    private static final @NonNull String FIELD_NAME = "name";
    private static final @NonNull String FIELD_UNITS = "units";

    private static final @NonNull String KERNEL_COUNTER_DESC = "A custom user-generated kernel counter";

    /**
     * This counter is static, so every processor instance in the process draws channel IDs from
     * it. IDs start at 0, and each getAndIncrement hands out a fresh value.
     */
    private static final AtomicInteger CHANNEL_ID_GENERATOR = new AtomicInteger(0);

    private final long vmUID;
    private final @NonNull IExternalProtocolPassTwoEventStream output;
    private final @NonNull ProcessingElementReferenceSet peReferenceSet;
    /**
     * Maps channel strings to the IDs already announced on the output. Only the text case fills
     * it.
     */
    private final @NonNull TObjectIntHashMap<@NonNull String> channelStringToID;
    /**
     * Maps a counter's title_name string to its series key, so each series is created on the
     * output only once.
     */
    private final @NonNull Map<@NonNull String, @NonNull KernelAnnotationSeriesKey> counterNameToKey;

    public KernelTracepointProcessor(long vmUID, @NonNull IExternalProtocolPassTwoEventStream output,
                                     @NonNull ProcessingElementReferenceSet peReferenceSet) {
        this.vmUID = vmUID;
        this.output = output;
        this.peReferenceSet = peReferenceSet;
        channelStringToID = new TObjectIntHashMap<>();
        counterNameToKey = new HashMap<>();
    }

    @Override
    public boolean isKernelTracepoint(@NonNull TracepointFormat tracepointFormat) {
        return tracepointFormat.getName().startsWith(GATOR_PREFIX);
    }

    @Override
    public boolean processTracepointData(long mappedTimestamp,
                                         @NonNull TracepointFormat tracepointFormat,
                                         byte @NonNull [] raw) throws IOException {
        // Returns true when the record was one of the three handled tracepoints and was emitted.
        // Any other name returns false and emits nothing.
        switch (tracepointFormat.getName()) {
            case TRACEPOINT_GATOR_BOOKMARK: {
                int tid = (int) tracepointFormat.getInt(FIELD_TID, raw);
                // A negative tid means the bookmark is not tied to a task, so it is passed on as a
                // null task.
                TaskId taskId = (tid < 0) ? null : new TaskId(tid);
                AnnotationColour colour = new AnnotationColour((int) tracepointFormat.getInt(FIELD_COLOR, raw));
                // Add the annotation marker
                output.annotationMarker(
                        mappedTimestamp,
                        taskId, // null == system wide
                        colour,
                        tracepointFormat.getDynamicString(FIELD_LABEL, raw)
                );
                return true;
            }
            case TRACEPOINT_GATOR_COUNTER: {
                int tid = (int) tracepointFormat.getInt(FIELD_TID, raw);
                TaskId taskId = (tid < 0) ? null : new TaskId(tid);
                String title = tracepointFormat.getDynamicString(FIELD_TITLE, raw);
                String counterName = tracepointFormat.getDynamicString(FIELD_NAME, raw);
                // Title and name are joined with an underscore to form the lookup key; for
                // example, title "gpu" and name "load" give "gpu_load".
                String titleNameConcat = String.format("%s_%s", title, counterName);
                KernelAnnotationSeriesKey counterKey = counterNameToKey.get(titleNameConcat);
                if (counterKey == null) {
                    // New counter
                    counterKey = new KernelAnnotationSeriesKey(title, counterName);
                    counterNameToKey.put(titleNameConcat, counterKey);
                    // Define the counter series
                    boolean isDelta = tracepointFormat.getBool(FIELD_IS_DELTA, raw);
                    CounterClass counterClass = isDelta ? CounterClass.DELTA : CounterClass.ABSOLUTE;
                    CounterDisplay display = isDelta ? CounterDisplay.ACCUMULATE : CounterDisplay.AVERAGE;
                    // Every kernel counter gets the same predefined description
                    output.createKernelAnnotationsCounterSeries(
                            counterKey,
                            title,
                            counterName,
                            tracepointFormat.getDynamicString(FIELD_UNITS, raw),
                            KERNEL_COUNTER_DESC,
                            counterClass, display,
                            SeriesComposition.DEFAULT,
                            GraphRenderingType.DEFAULT,
                            isDelta, false,
                            AnnotationColour.DEFAULT_COLOUR_OBJ, 1.0,
                            Collections.emptyList(), Collections.emptyList()
                    );
                }

                // The value is read from the integer field as a long. It is attributed to this
                // VM's system-wide processing element, with the task taken from the record's tid
                // (null when negative).
                long value = tracepointFormat.getInt(FIELD_VALUE, raw);
                output.counter(
                        counterKey,
                        mappedTimestamp,
                        peReferenceSet.get(DeviceType.SYSTEM_WIDE, vmUID, 0),
                        taskId,
                        value
                );
                return true;
            }
            case TRACEPOINT_GATOR_TEXT: {
                int tid = (int) tracepointFormat.getInt(FIELD_TID, raw);
                // Text annotations always carry a task. With assertions disabled, a negative tid
                // is clamped to task 0 rather than rejected.
                assert (tid >= 0);
                TaskId taskId = new TaskId(Math.max(0, tid));
                String channelString = tracepointFormat.getDynamicString(FIELD_CHANNEL, raw);
                // For an unknown key, Trove returns its no-entry value, which is 0 by default.
                // Since 0 is also a valid channel ID, contains is what decides whether the channel
                // is new.
                int channelID = this.channelStringToID.get(channelString);
                if (!this.channelStringToID.contains(channelString)) {
                    // New channel
                    channelID = CHANNEL_ID_GENERATOR.getAndIncrement();
                    this.channelStringToID.put(channelString, channelID);
                    // Define the channel
                    output.annotationTextNameChannel(
                            mappedTimestamp,
                            taskId,
                            channelID,
                            0,
                            channelString
                    );
                }

                AnnotationColour colour = new AnnotationColour((int) tracepointFormat.getInt(FIELD_COLOR, raw));
                // Add the annotation text
                output.annotationText(
                        mappedTimestamp,
                        taskId,
                        channelID,
                        colour,
                        tracepointFormat.getDynamicString(FIELD_LABEL, raw)
                );
                return true;
            }
            default:
                return false;
        }
    }
}
