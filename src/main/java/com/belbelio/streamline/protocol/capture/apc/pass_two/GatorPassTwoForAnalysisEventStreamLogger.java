/*
 * Wraps another pass-two analysis event stream: each callback writes one tab-separated line (VM
 * id, event name, parenthesised argument list) to a PrintStream, then forwards the same arguments
 * unchanged to the wrapped stream. Most callbacks that carry a timestamp first pass through
 * checkTimestamp, which asserts that timestamps never decrease and counts the event. The
 * series-creation calls, the cam calls without a timestamp, the global warning and speSample skip
 * that check, so they are neither order-checked nor counted. The header row is printed in the
 * constructor, so it comes before every event line, and close shuts only the log output.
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
import com.belbelio.utils.ArrayUtils;
import com.belbelio.utils.StreamUtils;

import gnu.trove.map.TByteShortMap;
import gnu.trove.set.TShortSet;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class GatorPassTwoForAnalysisEventStreamLogger implements IGatorPassTwoForAnalysisEventStream {

    /**
     * Written by log as the first (VM) column of every event line; it is never changed after
     * construction.
     */
    private final long vmUID;

    @NonNull
    private final PrintStream output;

    @NonNull
    private final IGatorPassTwoForAnalysisEventStream forwardTo;

    /**
     * Incremented only inside checkTimestamp, so it counts the events that went through the
     * ordering check; events that skip checkTimestamp leave it unchanged.
     */
    private long eventCounter;

    /**
     * Starts at -1 so that the first event passes the assertion for any timestamp of -1 or more;
     * after that it holds the timestamp of the most recent checked event.
     */
    private long lastTimestamp = -1;

    public GatorPassTwoForAnalysisEventStreamLogger(final long vmUID, @NonNull PrintStream output,
            @NonNull IGatorPassTwoForAnalysisEventStream forwardTo) {
        this.vmUID = vmUID;
        this.output = output;
        this.forwardTo = forwardTo;
        // Header columns match the three fields that log writes for each event; it is printed
        // once, before any event line can appear.
        output.printf("VM\tEVENT\tARGS%n");
    }

    @Override
    public void absoluteBacktrace(long timestamp, IBacktraceSource backtraceSource,
            @NonNull ProcessingElementReference peReference, @NonNull IUniqueThread uniqueThread,
            long @NonNull [] addresses) throws IOException {
        // The check runs before logging and forwarding, so when assertions are enabled an
        // out-of-order timestamp throws here and the event is neither logged nor passed on.
        checkTimestamp(timestamp);
        log("absoluteBacktrace", "%s, %s, %s, %s, %s", timestamp, backtraceSource, peReference, uniqueThread,
                ArrayUtils.toString(addresses, a -> String.format("0x%016x", a)));
        forwardTo.absoluteBacktrace(timestamp, backtraceSource, peReference, uniqueThread, addresses);
    }

    @Override
    public void activityStop(@NonNull ICounterSeriesKey counterKey, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable IUniqueThread uniqueThread, int activity)
            throws IOException {
        checkTimestamp(timestamp);
        // Argument order in the log is timestamp first, even though the method receives counterKey
        // first.
        log("activityStop", "%s, %s, %s, %s, %s", timestamp, counterKey, peReference, uniqueThread, activity);
        forwardTo.activityStop(counterKey, timestamp, peReference, uniqueThread, activity);
    }

    @Override
    public void activitySwitch(@NonNull ICounterSeriesKey counterKey, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable IUniqueThread uniqueThread, int activity,
            int reason) throws IOException {
        checkTimestamp(timestamp);
        // The reason argument is forwarded but does not appear in the log line.
        log("activitySwitch", "%s, %s, %s, %s, %s", timestamp, counterKey, peReference, uniqueThread, activity);
        forwardTo.activitySwitch(counterKey, timestamp, peReference, uniqueThread, activity, reason);
    }

    @Override
    public void annotationMarker(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull AnnotationColour colour,
            @NonNull String text) throws IOException {
        checkTimestamp(timestamp);
        log("annotationMarker", "%s, %s, %s, %s", timestamp, uniqueThread, colour, text);
        forwardTo.annotationMarker(timestamp, uniqueThread, colour, text);
    }

    @Override
    public void annotationText(long timestamp, @NonNull IUniqueThread uniqueThread, int channel,
            @NonNull AnnotationColour colour, @NonNull String text) throws IOException {
        checkTimestamp(timestamp);
        log("annotationText", "%s, %s, %s, %s, %s", timestamp, uniqueThread, channel, colour, text);
        forwardTo.annotationText(timestamp, uniqueThread, channel, colour, text);
    }

    @Override
    public void annotationTextAsync(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull String title, int id,
            @NonNull AnnotationColour colour, @NonNull String text) throws IOException {
        checkTimestamp(timestamp);
        log("annotationTextAsync", "%s, %s, %s, %s, %s, %s", timestamp, uniqueThread, title, id, colour, text);
        forwardTo.annotationTextAsync(timestamp, uniqueThread, title, id, colour, text);
    }

    @Override
    public void annotationTextAsyncEnd(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull String title,
            int id) throws IOException {
        checkTimestamp(timestamp);
        log("annotationTextAsyncEnd", "%s, %s, %s, %s", timestamp, uniqueThread, title, id);
        forwardTo.annotationTextAsyncEnd(timestamp, uniqueThread, title, id);
    }

    @Override
    public void annotationTextNameChannel(long timestamp, @NonNull IUniqueThread uniqueThread, int channel, int group,
            @NonNull String text) throws IOException {
        checkTimestamp(timestamp);
        log("annotationTextNameChannel", "%s, %s, %s, %s, %s", timestamp, uniqueThread, channel, group, text);
        forwardTo.annotationTextNameChannel(timestamp, uniqueThread, channel, group, text);
    }

    @Override
    public void annotationTextNameGroup(long timestamp, @NonNull IUniqueThread uniqueThread, int group,
            @NonNull String text) throws IOException {
        checkTimestamp(timestamp);
        log("annotationTextNameGroup", "%s, %s, %s, %s", timestamp, uniqueThread, group, text);
        forwardTo.annotationTextNameGroup(timestamp, uniqueThread, group, text);
    }

    @Override
    public void annotationTextPop(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull String title)
            throws IOException {
        checkTimestamp(timestamp);
        log("annotationTextPop", "%s, %s, %s", timestamp, uniqueThread, title);
        forwardTo.annotationTextPop(timestamp, uniqueThread, title);
    }

    @Override
    public void annotationTextPush(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull String title,
            @NonNull AnnotationColour colour, @NonNull String text) throws IOException {
        checkTimestamp(timestamp);
        log("annotationTextPush", "%s, %s, %s, %s, %s", timestamp, uniqueThread, title, colour, text);
        forwardTo.annotationTextPush(timestamp, uniqueThread, title, colour, text);
    }

    @Override
    public void annotationVisual(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull String text,
            byte @NonNull [] image) throws IOException {
        checkTimestamp(timestamp);
        // Each byte is boxed as an Integer, so it is sign-extended: 10 prints as 0x0a, but -1
        // prints as 0xffffffff.
        log("annotationVisual", "%s, %s, %s, %s", timestamp, uniqueThread, text,
                ArrayUtils.toString(image, b -> String.format("0x%02x", Integer.valueOf(b))));
        forwardTo.annotationVisual(timestamp, uniqueThread, text, image);
    }

    @Override
    public void atraceCounter(long timestamp, @NonNull String name, @NonNull IUniqueThread uniqueThread, long value)
            throws IOException {
        checkTimestamp(timestamp);
        log("atraceCounter", "%s, %s, %s, %s", timestamp, name, uniqueThread, value);
        forwardTo.atraceCounter(timestamp, name, uniqueThread, value);
    }

    @Override
    public void camJob(int viewUID, long startTime, long duration, int track, int jobUID, @NonNull String name,
            @NonNull AnnotationColour colour, int primaryDependency, int @NonNull [] dependencies) throws IOException {
        // Only startTime is order-checked; startTime plus duration may extend past the timestamps
        // of later events.
        checkTimestamp(startTime);
        log("camJob", "%s, %s, %s, %s, %s, %s, %s, %s, %s", viewUID, startTime, duration, track, jobUID, name, colour,
                primaryDependency, ArrayUtils.toString(dependencies, Integer::toString));
        forwardTo.camJob(viewUID, startTime, duration, track, jobUID, name, colour, primaryDependency, dependencies);
    }

    @Override
    public void camJob(@NonNull IUniqueThread uniqueThread, int viewUID, long startTime, long duration, int track,
            int jobUID, @NonNull String name, @NonNull AnnotationColour colour, int primaryDependency,
            int @NonNull [] dependencies) throws IOException {
        checkTimestamp(startTime);
        // This overload logs the thread first, followed by the same fields as the thread-less
        // camJob.
        log("camJob", "%s, %s, %s, %s, %s, %s, %s, %s, %s, %s", uniqueThread, viewUID, startTime, duration, track,
                jobUID, name, colour, primaryDependency, ArrayUtils.toString(dependencies, Integer::toString));
        forwardTo.camJob(uniqueThread, viewUID, startTime, duration, track, jobUID, name, colour, primaryDependency,
                dependencies);
    }

    @Override
    public void camJob(@NonNull IUniqueThread uniqueThread, int viewUID, long startTime, long duration, int track,
            int jobUID, @NonNull String name, @NonNull AnnotationColour colour, int primaryDependency,
            int @NonNull [] dependencies, @NonNull String detailText) throws IOException {
        checkTimestamp(startTime);
        log("camJob", "%s, %s, %s, %s, %s, %s, %s, %s, %s, %s %s", uniqueThread, viewUID, startTime, duration, track,
                jobUID, name, colour, primaryDependency, ArrayUtils.toString(dependencies, Integer::toString),
                detailText);
        forwardTo.camJob(uniqueThread, viewUID, startTime, duration, track, jobUID, name, colour, primaryDependency,
                dependencies, detailText);
    }

    @Override
    public void camJobDependencies(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, int jobUID,
            int primaryDependency, int @NonNull [] dependencies) throws IOException {
        checkTimestamp(timestamp);
        log("camJobDependencies", "%s, %s, %s, %s, %s, %s", uniqueThread, viewUID, timestamp, jobUID,
                primaryDependency, ArrayUtils.toString(dependencies, Integer::toString));
        forwardTo.camJobDependencies(uniqueThread, viewUID, timestamp, jobUID, primaryDependency, dependencies);
    }

    @Override
    public void camJobStart(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, int track, int jobUID,
            @NonNull String name, @NonNull AnnotationColour colour) throws IOException {
        checkTimestamp(timestamp);
        log("camJobStart", "%s, %s, %s, %s, %s, %s, %s", uniqueThread, viewUID, timestamp, track, jobUID, name, colour);
        forwardTo.camJobStart(uniqueThread, viewUID, timestamp, track, jobUID, name, colour);
    }

    @Override
    public void camJobStart(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, int track, int jobUID,
            @NonNull String name, @NonNull AnnotationColour colour, @NonNull String detailText) throws IOException {
        checkTimestamp(timestamp);
        log("camJobStart", "%s, %s, %s, %s, %s, %s, %s, %s", uniqueThread, viewUID, timestamp, track, jobUID, name,
                colour, detailText);
        forwardTo.camJobStart(uniqueThread, viewUID, timestamp, track, jobUID, name, colour, detailText);
    }

    @Override
    public void camJobStop(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, int jobUID)
            throws IOException {
        checkTimestamp(timestamp);
        log("camJobStop", "%s, %s, %s, %s", uniqueThread, viewUID, timestamp, jobUID);
        forwardTo.camJobStop(uniqueThread, viewUID, timestamp, jobUID);
    }

    @Override
    public void camTrack(int viewUID, int parentTrack, int trackUID, @NonNull String name) throws IOException {
        // This overload carries no timestamp, so it skips checkTimestamp: it is not counted and
        // does not move lastTimestamp.
        log("camTrack", "%s, %s, %s, %s", viewUID, parentTrack, trackUID, name);
        forwardTo.camTrack(viewUID, parentTrack, trackUID, name);
    }

    @Override
    public void camTrack(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, int parentTrack,
            int trackUID, @NonNull String name) throws IOException {
        checkTimestamp(timestamp);
        log("camTrack", "%s, %s, %s, %s, %s, %s", uniqueThread, viewUID, timestamp, parentTrack, trackUID, name);
        forwardTo.camTrack(uniqueThread, viewUID, timestamp, parentTrack, trackUID, name);
    }

    @Override
    public void camView(int viewUID, @NonNull String name) throws IOException {
        // No timestamp here either, so the event is logged and forwarded without the ordering
        // check or the counter.
        log("camView", "%s, %s", viewUID, name);
        forwardTo.camView(viewUID, name);
    }

    @Override
    public void camView(@NonNull IUniqueThread uniqueThread, int viewUID, long timestamp, @NonNull String name)
            throws IOException {
        checkTimestamp(timestamp);
        log("camView", "%s, %s, %s, %s", uniqueThread, viewUID, timestamp, name);
        forwardTo.camView(uniqueThread, viewUID, timestamp, name);
    }

    @Override
    public void close() throws IOException {
        // Only the log output is closed; forwardTo is left open, so whoever owns the wrapped
        // stream must close it separately.
        output.close();
    }

    @Override
    public void counter(@NonNull ICounterSeriesKey counterKey, long timestamp,
            @NonNull ProcessingElementReference peReference, @Nullable IUniqueThread uniqueThread, long value)
            throws IOException {
        checkTimestamp(timestamp);
        log("counter", "%s, %s, %s, %s, %s", timestamp, counterKey, peReference, uniqueThread, value);
        forwardTo.counter(counterKey, timestamp, peReference, uniqueThread, value);
    }

    @Override
    public void createDynamicCounterSeries(@NonNull DynamicCounterSeriesKey counterKey,
            @NonNull CounterRecord counterRecord) {
        // Series creation carries no timestamp and declares no IOException, so it is logged and
        // forwarded without checkTimestamp.
        log("createDynamicCounterSeries", "%s, %s", counterKey, counterRecord);
        forwardTo.createDynamicCounterSeries(counterKey, counterRecord);
    }

    @Override
    public void createKernelAnnotationsCounterSeries(@NonNull KernelAnnotationSeriesKey counterKey,
            @NonNull CounterRecord counterRecord) {
        log("createKernelAnnotationsCounterSeries", "%s, %s", counterKey, counterRecord);
        forwardTo.createKernelAnnotationsCounterSeries(counterKey, counterRecord);
    }

    @Override
    public void gatorBacktrace(long timestamp, IBacktraceSource backtraceSource,
            @NonNull ProcessingElementReference peReference, @NonNull IUniqueThread uniqueThread,
            @Nullable IExecutablePath appExecutablePath, @Nullable IExecutablePath @NonNull [] offsetExecutablePaths,
            long @NonNull [] offsets) throws IOException {
        checkTimestamp(timestamp);
        // The offset paths may contain null elements and are printed through arrayToString; each
        // offset is padded to at least 8 hex digits and widens for larger values, e.g. 0x123456789
        // prints all 9 digits.
        log("gatorBacktrace", "%s, %s, %s, %s, %s, %s, %s", timestamp, backtraceSource, peReference, uniqueThread,
                appExecutablePath, arrayToString(offsetExecutablePaths),
                ArrayUtils.toString(offsets, o -> String.format("0x%08x", o)));
        forwardTo.gatorBacktrace(timestamp, backtraceSource, peReference, uniqueThread, appExecutablePath,
                offsetExecutablePaths, offsets);
    }

    /**
     * Renders an object array through Arrays.toString, e.g. [pathA, null]; a null array becomes
     * the text "null".
     */
    private static <T> @NonNull String arrayToString(T[] array) {
        return array != null ? Arrays.toString(array) : "null";
    }

    /**
     * Returns how many events have gone through checkTimestamp so far; events logged without a
     * timestamp check are not included.
     */
    public long getEventCounter() {
        return eventCounter;
    }

    @Override
    public void idle(long timestamp, @NonNull ProcessingElementReference peReference, boolean online)
            throws IOException {
        checkTimestamp(timestamp);
        log("idle", "%s, %s, %s", timestamp, peReference, online);
        forwardTo.idle(timestamp, peReference, online);
    }

    @Override
    public void schedSwitch(long timestamp, @NonNull ProcessingElementReference peReference,
            @NonNull IUniqueThread uniqueThread,
            IGatorPerVirtualMachineProtocolEventConsumer.@NonNull SchedulerSwitchReason reason) throws IOException {
        checkTimestamp(timestamp);
        // The scheduler switch reason is printed through its toString, after the processing
        // element and thread.
        log("schedSwitch", "%s, %s, %s, %s", timestamp, peReference, uniqueThread, reason);
        forwardTo.schedSwitch(timestamp, peReference, uniqueThread, reason);
    }

    @Override
    public void threadExit(long timestamp, @NonNull IUniqueThread uniqueThread) throws IOException {
        checkTimestamp(timestamp);
        log("threadExit", "%s, %s", timestamp, uniqueThread);
        forwardTo.threadExit(timestamp, uniqueThread);
    }

    @Override
    public void tracepointEvent(long timestamp, @Nullable IUniqueThread uniqueThread,
            @NonNull TracepointFormat tracepointFormat, byte @NonNull [] raw) throws IOException {
        checkTimestamp(timestamp);
        log("tracepointEvent", "%s, %s, %s, %s", timestamp, uniqueThread, tracepointFormat,
                ArrayUtils.toString(raw, b -> String.format("0x%02x", Integer.valueOf(b))));
        forwardTo.tracepointEvent(timestamp, uniqueThread, tracepointFormat, raw);
    }

    @Override
    public void warning(long timestamp, @NonNull IUniqueThread uniqueThread, @NonNull WarningItem warning)
            throws IOException {
        checkTimestamp(timestamp);
        // The thread is forwarded to the wrapped stream but is left out of the log line.
        log("warning", "%s, %s", timestamp, warning);
        forwardTo.warning(timestamp, uniqueThread, warning);
    }

    @Override
    public void warning(@NonNull WarningItem warning) throws IOException {
        // This global warning has no timestamp, so it bypasses the ordering check and is not
        // counted.
        log("warning", "%s", warning);
        forwardTo.warning(warning);
    }

    private void checkTimestamp(long timestamp) {
        // The assertion only runs when assertions are enabled, and equal timestamps are allowed.
        // With assertions off, a lower timestamp is accepted and still replaces lastTimestamp, so
        // later checks compare against that lower value.
        assert lastTimestamp <= timestamp : lastTimestamp + " vs " + timestamp;
        lastTimestamp = timestamp;
        eventCounter++;
    }

    /**
     * Formats in two steps. The event's own format is applied to the arguments, and the result is
     * wrapped as the third column. For example, vmUID 3 with log("idle", "%s, %s, %s", 100, pe,
     * true) writes "3<TAB>idle<TAB>(100, pe, true)". A percent sign inside an argument such as
     * annotation text is treated as data, not as part of the format.
     */
    private void log(@NonNull String name, @NonNull String format, @NonNull Object... objects) {
        output.printf("%d\t%s\t(%s)%n", vmUID, name, String.format(format, objects));
    }

    @Override
    public void speSample(int key, long timestamp, @NonNull ProcessingElementReference peReference,
            @NonNull IUniqueThread uniqueThread, long pc, @Nullable SpeOperationTypeClass opTypeClass,
            byte opTypeSubclass, long events, @NonNull TShortSet dataSource, @NonNull TByteShortMap counterMap)
            throws IOException {
        // checkTimestamp is not called here, so SPE samples are neither order-checked nor counted,
        // and they do not advance lastTimestamp for the events that follow.
        log("speSample", "%s, %s, %s, %s, %s", key, timestamp, peReference, uniqueThread,
                speSampleLogText(pc, opTypeClass, opTypeSubclass, events, dataSource, counterMap));
        forwardTo.speSample(key, timestamp, peReference, uniqueThread, pc, opTypeClass, opTypeSubclass, events,
                dataSource, counterMap);
    }

    /**
     * Builds the one-line summary of an SPE sample that speSample logs. It is public and static,
     * so the same text can be produced without a logger instance. Optional sections are appended
     * only when present. For example, pc 0x400000 with no operation type, events 5 and an empty
     * set and map gives "SPE sample at 0x0000000000400000, events: 0b101".
     */
    public static @NonNull String speSampleLogText(long pc, @Nullable SpeOperationTypeClass opTypeClass,
            byte opTypeSubclass, long events, @NonNull TShortSet dataSource, @NonNull TByteShortMap counterMap) {
        // The subclass byte is widened without its sign, so a byte of -126 prints as 0b10000010
        // rather than a 32-bit sign-extended string. The whole section is omitted when opTypeClass
        // is null.
        String oprType = (opTypeClass != null
                ? ", operation type: " + opTypeClass.name() + ":0b"
                        + Integer.toBinaryString(Byte.toUnsignedInt(opTypeSubclass))
                : "");
        // Long.toBinaryString prints the bits of a negative value as unsigned, and events of 0
        // gives "0b0"; this section is always present.
        String eventsString = ", events: 0b" + Long.toBinaryString(events);
        // Values are sorted ascending before being turned into binary strings, so the output does
        // not depend on the set's iteration order, e.g. {3, 1} gives "0b1, 0b11".
        String dataSourcesValues = StreamUtils.ofUnsigned(dataSource).sorted().mapToObj(Integer::toBinaryString)
                .map(d -> "0b" + d).collect(Collectors.joining(", "));
        // An empty data-source set leaves out the whole section rather than printing an empty
        // "[]".
        String dataSourcesString = (!dataSource.isEmpty() ? ", data sources: [" + dataSourcesValues + "]" : "");
        // The map is rendered with its own toString and left out entirely when it is empty.
        String counterMapString = (!counterMap.isEmpty() ? ", counters : " + counterMap : "");
        // The program counter is zero-padded to 16 hex digits and leads the text; the optional
        // sections follow in a fixed order.
        return String.format("SPE sample at 0x%016x", pc) + oprType + eventsString + dataSourcesString
                + counterMapString;
    }
}
