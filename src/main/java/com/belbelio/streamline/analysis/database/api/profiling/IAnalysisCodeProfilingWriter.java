/*
 * Declares the sink for code samples, each a backtrace taken on a thread at a timestamp by one
 * source.
 */
package com.belbelio.streamline.analysis.database.api.profiling;

import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Writes the code samples of a capture: each a backtrace of images and offsets, leaf first. An
 * entry without an image holds an unresolved address.
 */
public interface IAnalysisCodeProfilingWriter {
    /**
     * paths and offsetsOrAddresses run in parallel, one entry per frame with the leaf at index 0;
     * the database writer stores the offsets as the record's numbers.
     */
    void consumeBacktrace(long timestamp, @NonNull IBacktraceSource source, @NonNull IUniqueThread thread,
            @Nullable IExecutablePath @NonNull [] paths, long @NonNull [] offsetsOrAddresses) throws IOException;
}
