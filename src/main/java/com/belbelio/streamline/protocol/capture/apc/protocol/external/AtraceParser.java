/*
 * Decodes one Android atrace marker string and re-emits it as annotation or counter events on an
 * IExternalProtocolEventStream. B and E markers become push and pop on the "Android Flamechart"
 * title, S and F markers become async begin and end keyed by their numeric id on "Android Async",
 * and C markers become counter samples; anything else is dropped. Text colours come from the
 * pass-two state, and makePid fills in the process id when the incoming task has none.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.misc.TaskId;
import com.belbelio.utils.NullChecking;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class AtraceParser {

    private static final @NonNull String ANDROID_ASYNC = "Android Async";

    private static final @NonNull String ANDROID_FLAMECHART = "Android Flamechart";

    /**
     * Fields are separated by '|'; the greedy middle group lets the name itself contain '|', and
     * only the trailing digits are taken as the id.
     */
    private static final Pattern ATRACE_ASYNC_BEGIN =
            Pattern.compile("^S\\|([0-9]+)\\|(.*)\\|([0-9]+)$");
    private static final Pattern ATRACE_ASYNC_END =
            Pattern.compile("^F\\|([0-9]+)\\|(.*)\\|([0-9]+)$");
    private static final Pattern ATRACE_BEGIN = Pattern.compile("^B\\|([0-9]+)\\|(.*)$");
    /**
     * Counter values may be negative, e.g. "C|42|queued|-3" gives name "queued" and value -3.
     */
    private static final Pattern ATRACE_INT = Pattern.compile("^C\\|([0-9]+)\\|(.*)\\|(-?[0-9]+)$");

    public static final String ATRACE_ENABLE_TAG = "atrace_enable";

    private final @NonNull IExternalProtocolEventStream outputStream;

    private final @NonNull IExternalProtocolPassTwoState passTwoState;

    public AtraceParser(final @NonNull ExternalProtocolChannel channel,
                        final @NonNull IExternalProtocolPassTwoState passTwoState,
                        final @NonNull IExternalProtocolEventStream outputStream){
        this.passTwoState = passTwoState;
        this.outputStream = outputStream;
    }

    /**
     * The formats are tested in a fixed order and only the first match is handled; a pid or id
     * with more digits than an int holds makes parseInt throw NumberFormatException out of this
     * method.
     */
    public void parseAtrace(final @NonNull ClockSource clockSource,
                            final long timestamp,
                            final @NonNull TaskId originalTaskId,
                            final @NonNull String data) throws IOException {
        /*
         * Begin/End data
         */
        Matcher atraceMatcher;

        if ((atraceMatcher = ATRACE_BEGIN.matcher(data)).find()) {
            final int pid = Integer.parseInt(atraceMatcher.group(1));
            final @NonNull TaskId taskId = makePid(pid, originalTaskId);
            final @NonNull String text = NullChecking.neverNull(atraceMatcher.group(2));
            outputStream.annotationTextPush(
                    clockSource, timestamp, taskId, ANDROID_FLAMECHART,
                    passTwoState.mapTextToAnnotationColour(text), text);
        } else if ("E".equals(data) || data.startsWith("E|")) {
            // End markers are matched without reading a pid, so the pop uses the task as received;
            // "E" alone and "E|1234" both pop.
            outputStream.annotationTextPop(clockSource, timestamp, originalTaskId,
                    ANDROID_FLAMECHART);
        } else if ((atraceMatcher = ATRACE_ASYNC_BEGIN.matcher(data)).find()) {
            final int pid = Integer.parseInt(atraceMatcher.group(1));
            final @NonNull TaskId taskId = makePid(pid, originalTaskId);
            final @NonNull String text = NullChecking.neverNull(atraceMatcher.group(2));
            final int id = Integer.parseInt(atraceMatcher.group(3));
            outputStream.annotationTextAsync(
                    clockSource, timestamp, taskId, ANDROID_ASYNC, id,
                    passTwoState.mapTextToAnnotationColour(text), text);
        } else if ((atraceMatcher = ATRACE_ASYNC_END.matcher(data)).find()) {
            final int pid = Integer.parseInt(atraceMatcher.group(1));
            final @NonNull TaskId taskId = makePid(pid, originalTaskId);
            final int id = Integer.parseInt(atraceMatcher.group(3));
            outputStream.annotationTextAsyncEnd(
                    clockSource, timestamp, taskId, ANDROID_ASYNC, id);
        } else if ((atraceMatcher = ATRACE_INT.matcher(data)).find()) {
            final int pid = Integer.parseInt(atraceMatcher.group(1));
            final @NonNull TaskId taskId = makePid(pid, originalTaskId);
            final @NonNull String name = NullChecking.neverNull(atraceMatcher.group(2));
            final long value = Long.parseLong(atraceMatcher.group(3));
            outputStream.atraceCounter(clockSource, timestamp, name, taskId, value);
        } else {
            /*
             * Ignore anything else.
             */
        }
    }

    /**
     * A task that already has a pid is returned unchanged, and the assertion only checks agreement
     * when assertions are enabled; otherwise a new TaskId pairs the parsed pid with the task's
     * tid, so tid 57 with "B|42|draw" becomes pid 42, tid 57.
     */
    private static @NonNull TaskId makePid(int pid, @NonNull TaskId taskId) {
        final @Nullable Integer originalPid = taskId.pid;
        final int tid = taskId.tid;
        if (originalPid != null) {
            assert originalPid == pid;
            return taskId;
        } else {
            return new TaskId(pid, tid);
        }
    }
}
