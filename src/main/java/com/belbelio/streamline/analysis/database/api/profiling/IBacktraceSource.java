/*
 * Declares what identifies the taker of a code sample: only its name.
 */
package com.belbelio.streamline.analysis.database.api.profiling;

import org.eclipse.jdt.annotation.NonNull;

/**
 * What took a code sample: the periodic sampler or an event-based sampling counter.
 */
public interface IBacktraceSource {
    /**
     * Shared instance with the empty name; it equals any BacktraceSource of that name.
     */
    @NonNull
    IBacktraceSource PERIODIC_SAMPLES = new BacktraceSource("");

    /**
     * @return the counter's name for an event-based source, empty for periodic samples
     */
    @NonNull
    String getName();
}
