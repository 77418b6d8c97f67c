/*
 * Declares the event side of CAM job pairing. Callers feed start, stop and dependency events by
 * job UID, then close it to flush the jobs still open.
 */
package com.belbelio.streamline.analysis.database.stream.cam;

import gnu.trove.set.TIntSet;

import java.io.Closeable;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Pairs the start, stop and dependencies of each CAM job into one complete job.
 */
public interface ICAMJobAggregator extends Closeable {
    void camJobDependencies(int jobUID, long timestamp, int primaryDependency, @NonNull TIntSet dependencies)
            throws IOException;

    void camJobStart(int jobUID, long timestamp, int track, @NonNull String name, int colour,
            @NonNull String detailText) throws IOException;

    void camJobStop(int jobUID, long timestamp) throws IOException;
}
