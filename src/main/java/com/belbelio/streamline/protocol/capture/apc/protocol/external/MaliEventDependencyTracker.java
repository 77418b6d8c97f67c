/*
 * Keeps a bounded, newest-first queue of recent GPU render-stage jobs. For each new job it scans
 * that queue for the latest earlier job of the same context and submission on a different hardware
 * queue. Both window and depth limit how far back that match may lie.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import java.util.ArrayDeque;
import java.util.Iterator;

import org.eclipse.jdt.annotation.NonNull;

import perfetto.protos.GpuRenderStageEventOuterClass.GpuRenderStageEvent;

/**
 * Links a GPU job to the job it waits for: the latest recent job of the same context and
 * submission that ran on another hardware queue (as a fragment job follows the non-fragment job
 * of its render pass).
 */
public final class MaliEventDependencyTracker {
    private final long window;
    private final int depth;
    /** The last jobs tracked, newest first */
    private final @NonNull ArrayDeque<@NonNull Job> jobs = new ArrayDeque<>();

    private static final class Job {
        final long timestamp;
        final @NonNull GpuRenderStageEvent event;

        Job(long timestamp, @NonNull GpuRenderStageEvent event) {
            this.timestamp = timestamp;
            this.event = event;
        }
    }

    /**
     * @param window how far back in time (ns) a job may lie to be waited for
     * @param depth how many of the last jobs are kept
     */
    public MaliEventDependencyTracker(long window, int depth) {
        this.window = window;
        this.depth = depth;
    }

    /**
     * Records the job of the event, given in time order.
     *
     * @return the event id of the job it waits for, or -1
     */
    public long trackEvent(long timestamp, @NonNull GpuRenderStageEvent event) {
        long result = -1;
        // The scan walks from newest to oldest, so the first job outside the window ends it,
        // because every later one is older still. Example with a window of 1000: a job at 5000 is
        // compared with one at 4200, but the scan stops at one at 3900.
        for (Iterator<@NonNull Job> it = jobs.iterator(); it.hasNext();) {
            final Job job = it.next();
            if (timestamp - job.timestamp > window) {
                break;
            }
            if (job.event.getContext() == event.getContext()
                    && job.event.getSubmissionId() == event.getSubmissionId()
                    && job.event.getHwQueueIid() != event.getHwQueueIid()) {
                result = job.event.getEventId();
                break;
            }
        }
        // The new job is queued even when a match was found, and the oldest job is dropped once
        // there are more than depth, so a depth of 0 keeps nothing.
        jobs.addFirst(new Job(timestamp, event));
        if (jobs.size() > depth) {
            jobs.removeLast();
        }
        return result;
    }
}
