/*
 * Declares the sink for the scheduler trace of a capture.
 */
package com.belbelio.streamline.analysis.database.api.scheduler;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Writes the scheduler trace: which thread runs on each CPU from when, and why it was switched
 * (0 scheduled, 1 contention, 2 waiting for I/O).
 */
public interface IAnalysisSchedulerTraceWriter {
    /**
     * state is stored as given by the database writer, as the record's single number.
     */
    void consumeSchedSwitch(@NonNull ProcessingElementReference pe, @NonNull IUniqueThread thread, long timestamp,
            int state) throws IOException;

    /**
     * Marks a thread's end; unlike a switch it names no processing element.
     */
    void consumeSchedFree(@NonNull IUniqueThread thread, long timestamp) throws IOException;
}
