/*
 * A pair of calls for kernel tracepoints: test the format first, then pass each matching payload
 * with its mapped timestamp.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.ftrace.TracepointFormat;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Turns the tracepoints that gator's kernel module emits into events.
 */
public interface IKernelTracepointProcessor {
    /**
     * Decides from the format alone, so the answer holds for every event of that format.
     */
    boolean isKernelTracepoint(@NonNull TracepointFormat tracepointFormat);

    /**
     * @return true when the tracepoint was handled
     */
    boolean processTracepointData(long mappedTimestamp, @NonNull TracepointFormat tracepointFormat,
            byte @NonNull [] raw) throws IOException;
}
