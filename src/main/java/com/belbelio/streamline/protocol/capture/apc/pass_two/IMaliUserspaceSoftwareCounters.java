/*
 * isMaliSoftwareCounterTracepoint selects formats, and processTracepointData turns each payload
 * into a counter value; MaliUserspaceSoftwareCounters implements both.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.ftrace.TracepointFormat;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Turns the Mali driver's userspace software counter tracepoints into counter values.
 */
public interface IMaliUserspaceSoftwareCounters {
    /**
     * Depends only on the format, not on any event's bytes.
     */
    boolean isMaliSoftwareCounterTracepoint(@NonNull TracepointFormat tracepointFormat);

    /**
     * @return true when the tracepoint gave a counter value
     */
    boolean processTracepointData(long mappedTimestamp, @NonNull TracepointFormat tracepointFormat,
            byte @NonNull [] raw) throws IOException;
}
