/*
 * Declares the sink for changes in whether a processing element is idle or online.
 */
package com.belbelio.streamline.analysis.database.api.idle;

import com.belbelio.streamline.common.model.topology.ProcessingElementReference;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Writes when each processing element goes idle or comes online.
 */
public interface IAnalysisIdleStateWriter {
    /**
     * The database writer stores state as its ordinal.
     */
    void consumeIdleEvent(@NonNull ProcessingElementReference pe, long timestamp, @NonNull IdleState state)
            throws IOException;
}
