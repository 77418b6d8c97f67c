/*
 * Turns TaskIds into unique threads for one VM. fork, rename, image, exit and mmap update what it
 * knows about a task, and track returns the thread a task is at a given timestamp. Results depend
 * on timestamps, because LinuxThreadTracker gives a thread ID a new thread once the old one is
 * freed.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.protocol.misc.TaskId;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Follows the tasks of one VM through their lives and gives each its unique thread.
 */
public interface IUniqueThreadTracker {
    /**
     * A unique thread as the tracker keeps it.
     */
    interface ITrackedUniqueThread extends IUniqueThread {
        /**
         * Narrowed so that a thread's process is itself a tracked thread that can take mappings.
         */
        @Override
        @Nullable
        ITrackedUniqueThread getProcessThread();

        /**
         * Records a file range mapped at mapAddress for the given executable.
         */
        void mmap(long fileOffset, long mapAddress, long length, @NonNull IExecutablePath executablePath);
    }

    /**
     * @return the unique thread that the task is at the timestamp, marked as seen then
     */
    @NonNull
    IUniqueThread track(long timestamp, @NonNull TaskId taskId) throws IOException;

    void fork(long timestamp, @NonNull TaskId parentTaskId, @NonNull TaskId childTaskId) throws IOException;

    void rename(long timestamp, @NonNull TaskId taskId, @NonNull String comm, boolean exec) throws IOException;

    void image(long timestamp, @NonNull TaskId taskId, @NonNull String image) throws IOException;

    /**
     * @return the unique thread that exited, not marked as seen
     */
    @NonNull
    IUniqueThread exit(long timestamp, @NonNull TaskId taskId) throws IOException;

    void mmap(long timestamp, @NonNull TaskId taskId, long pgOff, long address, long length,
            @NonNull String filename) throws IOException;
}
