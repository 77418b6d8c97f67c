/*
 * Parses text ftrace output, delivered in arbitrary byte chunks, into counter samples, CPU
 * frequency updates, data-loss warnings and atrace annotations. process reassembles complete lines
 * across chunks and passes each one to parse, which splits it into thread id, CPU, timestamp,
 * event name and arguments. Each parsed line is checked against every ftrace_ counter of the
 * static counter series, either through the cpu_frequency path in FTraceCommon or through the
 * counter's own regex. tracing_mark_write lines go to AtraceParser when atrace is enabled, and the
 * latest timestamp is kept so that a data-loss marker can be placed in time.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import com.belbelio.streamline.analysis.model.StaticCounterSeriesKey;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.protocol.capture.apc.pass_two.warnings.WarningsFactory;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.misc.TaskId;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.IntPair;
import com.belbelio.utils.numbers.UnsignedLong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class EStateFtraceV1 implements IExternalProtocolDecoder {
    /**
     * The EStateFtraceV1 protocol name
     */
    public static final String PROTOCOL = "FTRACE 1";

    /**
     * Caches a counter's tracepoint and compiled regex once, so lines do not recompile the
     * pattern; a counter without a regex has a null pattern and can only match through the
     * cpu_frequency path.
     */
    private static class FtraceCounter {
        public final @NonNull StaticCounterSeriesKey counterSeriesKey;
        @Nullable
        public final Pattern pattern;
        @Nullable
        public final String tracepoint;

        public FtraceCounter(final @NonNull StaticCounterSeriesKey counterSeriesKey) {
            this.counterSeriesKey = counterSeriesKey;

            final @NonNull CounterRecord cr = counterSeriesKey.getCounterRecord();

            this.tracepoint = cr.getTracepoint();
            final String rx = cr.getRegex();
            this.pattern = rx != null ? Pattern.compile(rx) : null;
        }
    }

    private static final Pattern PATTERN_CPU_ID = Pattern.compile("\\bcpu_id=(\\d+)\\b");
    private static final Pattern PATTERN_STATE = Pattern.compile("\\bstate=(\\d+)\\b");

    /**
     * Captures the digits after the task name's final '-', the bracketed CPU, the seconds.fraction
     * timestamp, the event name and the rest; "app-1234 [002] d..3 567.000123: sched_switch:
     * prev=x" gives tid 1234, cpu 2, time "567.000123" and name "sched_switch".
     */
    private static final Pattern PATTERN_FTRACE_LINE = Pattern.compile(
            "^.*-([0-9]+) +\\[(\\d+)\\] [^:]* ([0-9]+\\.[0-9]+): ([^:]+): (.*)$");

    private static final String TRACING_MARK_WRITE = "tracing_mark_write";

    private final @NonNull AtraceParser atraceParser;

    /**
     * Returns null unless both cpu_id= and state= appear as whole words; state is parsed as a long
     * and narrowed to int, so a value beyond int range keeps its low 32 bits instead of failing.
     */
    private static @Nullable IntPair extractCpuAndState(final @NonNull String args) {
        final Matcher cpuIdMatcher = PATTERN_CPU_ID.matcher(args);
        final Matcher stateMatcher = PATTERN_STATE.matcher(args);

        if (cpuIdMatcher.find() && stateMatcher.find()) {
            final int cpuId = Integer.parseInt(cpuIdMatcher.group(1));
            final int state = (int) Long.parseLong(stateMatcher.group(1));
            return new IntPair(cpuId, state);
        }

        return null;
    }

    /**
     * Returns the index of the first '\n' in [begin, end), or -1 if there is none.
     */
    private static int findNewline(final byte[] buf, final int begin, final int end) {
        for (int pos = begin; pos < end; ++pos) {
            if (buf[pos] == '\n') {
                return pos;
            }
        }

        return -1;
    }

    /**
     * Holds the bytes of a line whose newline has not arrived yet; it is empty between whole
     * lines.
     */
    private final @NonNull ByteArrayOutputStream baos = new ByteArrayOutputStream();

    private final @NonNull FTraceCommon commonProcessing;
    private final @NonNull List<@NonNull FtraceCounter> ftraceCounters = new ArrayList<>();
    /**
     * Position of the data-loss marker, advanced by every parsed line.
     */
    private @NonNull ClockSource lastSeenClockSource = ClockSource.BEFORE_START;
    private long lastSeenTimestamp = 0L;
    private final @NonNull IExternalProtocolEventStream outputStream;
    private final @NonNull IExternalProtocolPassTwoState passTwoState;

    private final boolean enableAtrace;

    public EStateFtraceV1(final @NonNull ExternalProtocolChannel channel,
                          final @NonNull IExternalProtocolPassTwoState passTwoState,
                          final @NonNull IExternalProtocolEventStream outputStream,
                          final boolean enableAtrace) {
        this.passTwoState = passTwoState;
        this.outputStream = outputStream;
        this.enableAtrace = enableAtrace;

        this.atraceParser = new AtraceParser(channel, passTwoState, outputStream);

        for (final StaticCounterSeriesKey counterSeriesKey :
                passTwoState.getStaticCounterSeries().getAllStaticCounterSeries()) {
            final @NonNull CounterRecord counterRecord = counterSeriesKey.getCounterRecord();
            // Only counters whose name starts with "ftrace_" are checked against lines, and the
            // list does not change after construction.
            if (counterRecord.getCounter().startsWith("ftrace_")) {
                this.ftraceCounters.add(new FtraceCounter(counterSeriesKey));
            }
        }

        this.commonProcessing = new FTraceCommon(passTwoState, outputStream);
    }

    @Override
    public void close() throws IOException {
    }

    /**
     * Chunks "abc" then "def\nxy" parse "abcdef" and leave "xy" buffered; decoding only whole
     * lines keeps a UTF-8 character that is split across chunks intact, and bytes after the last
     * newline wait for a later chunk.
     */
    @Override
    public void process(final byte @NonNull [] data) throws IOException {
        int pos = 0;
        while (pos < data.length) {
            final int nextPos = findNewline(data, pos, data.length);
            if (nextPos < 0) {
                baos.write(data, pos, data.length - pos);
                pos = data.length;
            } else {
                // With nothing buffered the line is decoded straight from data, which avoids a
                // copy.
                final int baosSize = baos.size();
                if (baosSize == 0) {
                    parse(new String(data, pos, nextPos - pos, StandardCharsets.UTF_8));
                } else {
                    final byte @NonNull [] bytes = new byte[baosSize + nextPos - pos];
                    System.arraycopy(baos.toByteArray(), 0, bytes, 0, baosSize);
                    System.arraycopy(data, pos, bytes, baosSize, nextPos - pos);
                    parse(new String(bytes, StandardCharsets.UTF_8));
                    baos.reset();
                }
                pos = nextPos + 1;
            }
        }
    }

    @Override
    public boolean reorderable() {
        /*
         * ftrace is in truth non-reorderable.
         */
        return false;
    }

    private void parse(final @NonNull String line) throws IOException {
        // A line starting "CPU:" becomes a warning-coloured marker on task 0 at the last seen time
        // plus a data-loss warning; parsing then continues on the same line.
        if (line.startsWith("CPU:")) {
            outputStream.annotationMarker(
                    lastSeenClockSource, lastSeenTimestamp, new TaskId(0),
                    AnnotationColour.WARNING_COLOUR, line);
            outputStream.warning(WarningsFactory.ftraceDataLost());
        }

        final Matcher matcher = PATTERN_FTRACE_LINE.matcher(line);
        if (matcher.find()) {
            final int tid = Integer.parseInt(matcher.group(1));
            final int cpu = Integer.parseInt(matcher.group(2), 10);
            final String timeStr = matcher.group(3);

            // Converts seconds to nanoseconds through a double: "12.5" gives 12500000000, and long
            // fractions may round in their last digits.
            final long time = (long) (Double.parseDouble(timeStr) * (1000. * 1000. * 1000));
            lastSeenClockSource = ClockSource.MONOTONIC_RAW;
            // Compared as unsigned, so the stored stamp only moves forward.
            lastSeenTimestamp = UnsignedLong.max(time, lastSeenTimestamp);

            if (time == -1) {
                return;
            }

            final @NonNull String name = NullChecking.neverNull(matcher.group(4));
            final @NonNull String args = NullChecking.neverNull(matcher.group(5));
            final @NonNull String row = String.format("%s: %s", name, args);

            final @NonNull TaskId taskId = new TaskId(tid);

            for (FtraceCounter ftraceCounter : ftraceCounters) {
                final @Nullable String tracepoint = ftraceCounter.tracepoint;
                final @Nullable Pattern pattern = ftraceCounter.pattern;

                // cpu_frequency events need both the CPU id and the state extracted, and they go
                // to FTraceCommon instead of the generic regex path.
                if (tracepoint != null && tracepoint.contentEquals("power/cpu_frequency") &&
                        name.contentEquals("cpu_frequency")) {
                    final IntPair cpuAndState = extractCpuAndState(args);
                    if (cpuAndState != null) {
                        final int cpuId = cpuAndState.first;
                        final int state = cpuAndState.second;
                        commonProcessing.onCpuFrequency(ftraceCounter.counterSeriesKey,
                                time, cpuId, state);
                    }
                } else if (pattern != null) {
                    // Counter regexes are matched against "name: args", e.g. "sched_wakeup:
                    // comm=foo pid=7".
                    final Matcher counterMatcher = pattern.matcher(row);

                    if (counterMatcher.find()) {
                        // A regex without groups counts each match as 1; otherwise its first group
                        // must hold an integer, and any other text makes Long.parseLong throw
                        // NumberFormatException.
                        final long value = counterMatcher.groupCount() == 0
                                ? 1 : Long.parseLong(counterMatcher.group(1));

                        // The CPU from the line's brackets is mapped to a processing-element
                        // reference for the counter's device type.
                        outputStream.counter(ftraceCounter.counterSeriesKey, ClockSource.MONOTONIC_RAW, time,
                                passTwoState.mapPeReference(
                                        ftraceCounter.counterSeriesKey.getDeviceTypeOrDefault(),
                                cpu), taskId, value);
                    }
                }
            }

            // Atrace markers arrive as the arguments of tracing_mark_write, e.g. "B|42|draw".
            if (name.equals(TRACING_MARK_WRITE) && enableAtrace) {
                atraceParser.parseAtrace(ClockSource.MONOTONIC_RAW, time, taskId, args);
            }

            return;
        }
    }
}
