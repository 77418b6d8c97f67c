/*
 * Declares the sink for the finished jobs of one CAM view. Each call gives a whole job: its times,
 * track, colour, texts and dependencies by job UID.
 */
package com.belbelio.streamline.analysis.database.api.cam;

import gnu.trove.set.TIntSet;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Writes the jobs of one custom activity map (CAM) view.
 */
public interface IAnalysisCAMWriter {
    void consumeCAMJob(int jobUID, long start, @NonNull String name, int track, long end, int primaryDependency,
            @NonNull TIntSet dependencies, int colour, @NonNull String detailText) throws IOException;
}
