package com.belbelio.streamline.common.utility.io;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Receives the progress of a loading job, and may cancel it.
 */
public interface IProgressTracker {
    /**
     * Something that knows how far a job has got, such as a {@link CountedInputStream}.
     */
    interface IProgressProvider {
        /** @return the work done so far */
        long getProgress();

        /** @return the whole work, or 0 if not known */
        long getTotal();
    }

    /** Names the part of the job now running. */
    void setSubTaskTitle(String title);

    /** Sets where progress is read from, or null for none. */
    void setProgressProvider(@Nullable IProgressProvider provider);

    /**
     * Reports progress as read from the provider.
     *
     * @throws InterruptedException if the job has been cancelled
     */
    void update() throws InterruptedException;
}
