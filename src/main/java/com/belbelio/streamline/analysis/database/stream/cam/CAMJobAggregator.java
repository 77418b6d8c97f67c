/*
 * Pairs the separate start, dependency and stop events of CAM jobs into whole jobs for one view's
 * IAnalysisCAMWriter. Each event looks up or creates the job's entry in openJobs by job UID.
 * camJobStop removes a started job and writes it; close flushes the rest at the VM end time.
 * Problems go to the warnings consumer rather than failing the stream. close must come last, as it
 * clears all state.
 */
package com.belbelio.streamline.analysis.database.stream.cam;

import com.belbelio.streamline.analysis.database.api.cam.IAnalysisCAMWriter;
import com.belbelio.streamline.jni.common.WarningItem;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Gathers the start, the dependencies and the stop of each CAM job of one view, by job UID, and
 * writes the job once it stops. Closing it ends the jobs still running at the VM's end, with a
 * warning; jobs that never started are dropped with a warning.
 */
public final class CAMJobAggregator implements ICAMJobAggregator {

    /**
     * Makes the aggregator of one CAM view.
     */
    public interface ICAMJobAggregatorFactory {
        /**
         * Lets the caller make one aggregator per view, giving the VM end time close uses, the
         * view's writer and the place warnings go.
         */
        @NonNull
        ICAMJobAggregator create(long vmEndTimestamp, @NonNull IAnalysisCAMWriter writer,
                @NonNull Consumer<@NonNull WarningItem> warnings) throws IOException;
    }

    private static final @NonNull String WARNING_TITLE = "CAM jobs";
    /**
     * Kept as the primary dependency when no dependencies event sets one.
     */
    private static final int NO_PRIMARY_DEPENDENCY = -1;

    /**
     * What is known so far of a job; name is null until it starts.
     */
    private static final class Job {
        /**
         * Fields fill in as events arrive, so a job may hold dependencies long before its start
         * fields are set.
         */
        long start;
        int track;
        @Nullable
        String name;
        int colour;
        String detailText;
        int primaryDependency = NO_PRIMARY_DEPENDENCY;
        final @NonNull TIntSet dependencies = new TIntHashSet();
    }

    private final long vmEndTimestamp;
    private final @NonNull IAnalysisCAMWriter writer;
    private final @NonNull Consumer<@NonNull WarningItem> warnings;
    /**
     * Jobs seen but not yet written, by job UID; entries come from start or dependencies and leave
     * on a matched stop or on close.
     */
    private final @NonNull TIntObjectMap<Job> openJobs = new TIntObjectHashMap<>();

    public CAMJobAggregator(long vmEndTimestamp, @NonNull IAnalysisCAMWriter writer,
            @NonNull Consumer<@NonNull WarningItem> warnings) {
        this.vmEndTimestamp = vmEndTimestamp;
        this.writer = writer;
        this.warnings = warnings;
    }

    /**
     * Dependencies and start may arrive in either order, so both go through here and fill the same
     * entry.
     */
    private @NonNull Job job(int jobUID) {
        Job job = openJobs.get(jobUID);
        if (job == null) {
            job = new Job();
            openJobs.put(jobUID, job);
        }
        return job;
    }

    @Override
    public void camJobDependencies(int jobUID, long timestamp, int primaryDependency,
            @NonNull TIntSet dependencies) throws IOException {
        final Job job = job(jobUID);
        // A later dependencies event replaces the primary dependency but adds to the set; for
        // example, sets {2} then {3} leave {2, 3}.
        job.primaryDependency = primaryDependency;
        job.dependencies.addAll(dependencies);
    }

    @Override
    public void camJobStart(int jobUID, long timestamp, int track, @NonNull String name, int colour,
            @NonNull String detailText) throws IOException {
        final Job job = job(jobUID);
        // A second start for the same UID overwrites these fields, while the dependencies gathered
        // so far stay.
        job.start = timestamp;
        job.track = track;
        job.name = name;
        job.colour = colour;
        job.detailText = detailText;
    }

    @Override
    public void camJobStop(int jobUID, long timestamp) throws IOException {
        final Job job = openJobs.get(jobUID);
        // A stop with no started entry only warns; an entry holding only dependencies stays open,
        // and close later counts it as dropped.
        if (job == null || job.name == null) {
            warnings.accept(new WarningItem(WARNING_TITLE, "Job " + jobUID + " stopped without a start"));
            return;
        }
        // Removed before writing, so the job cannot be written again even if the writer throws.
        openJobs.remove(jobUID);
        write(jobUID, job, timestamp);
    }

    /**
     * name is non-null here, as both callers check it first.
     */
    private void write(int jobUID, @NonNull Job job, long end) throws IOException {
        writer.consumeCAMJob(jobUID, job.start, job.name, job.track, end, job.primaryDependency, job.dependencies,
                job.colour, job.detailText);
    }

    @Override
    public void close() throws IOException {
        int ended = 0;
        int dropped = 0;
        final int[] jobUIDs = openJobs.keys();
        // Sorting fixes the order jobs are written at close instead of hash order; for example,
        // open jobs 9, 2, 5 are written as 2, 5, 9.
        Arrays.sort(jobUIDs);
        for (int jobUID : jobUIDs) {
            final Job job = openJobs.get(jobUID);
            if (job.name == null) {
                ++dropped;
            } else {
                ++ended;
                // A job still running takes the VM end time as its end.
                write(jobUID, job, vmEndTimestamp);
            }
        }
        // Cleared, so a second close finds nothing to write or count.
        openJobs.clear();
        // One summary warning per case with its count, not one per job; for example, 3 unstopped
        // jobs and 1 never-started job give two warnings.
        if (ended > 0) {
            warnings.accept(new WarningItem(WARNING_TITLE, ended + " jobs had not stopped at the end of the capture"));
        }
        if (dropped > 0) {
            warnings.accept(new WarningItem(WARNING_TITLE, dropped + " jobs had dependencies but never started"));
        }
    }
}
