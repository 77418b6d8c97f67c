/*
 * Declares the sink for one counter series' values, each taken on a processing element at a
 * timestamp.
 */
package com.belbelio.streamline.analysis.database.api.counters;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Writes the values of one counter series.
 */
public interface IAnalysisHardwareCounterWriter {
    /**
     * thread is null when the value has no thread; the database writer also drops a given thread
     * unless the counter can be attributed to it.
     */
    void consumerCounterValue(@NonNull ProcessingElementReference pe, long timestamp, @Nullable IUniqueThread thread,
            long value) throws IOException;
}
