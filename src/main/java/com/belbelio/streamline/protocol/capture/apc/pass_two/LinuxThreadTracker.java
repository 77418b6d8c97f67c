/*
 * Keeps one LinuxThreadTrackerUniqueThread per thread ID in threadsByTid and replaces it when the
 * stored one is freed at the lookup's timestamp. Every public method resolves its task through
 * task(), which also ties a thread to its process thread the first time a pid is known. fork,
 * rename, image and mmap then change that thread or its process, exit frees it, and track marks it
 * seen. The constructor loads the kernel module mappings into thread 0 before any event.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.protocol.misc.AttachedApkEntries;
import com.belbelio.streamline.protocol.misc.LinuxKAllSymsSymbolToModuleTransform;
import com.belbelio.streamline.protocol.misc.TaskId;
import com.belbelio.utils.NullChecking;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.List;
import java.util.function.ToIntFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Follows the Linux tasks of one VM: a thread ID names the same unique thread until that thread
 * is freed (a while after its exit), then a new one. The process of a task is the thread whose
 * ID is the task's pid. Task 0 is the kernel process; it holds the kernel's module mappings.
 */
public class LinuxThreadTracker implements IUniqueThreadTracker {

    /**
     * Passed to every unique thread this tracker creates.
     */
    private final long vmUID;
    /**
     * Handed to every LinuxThreadTrackerUniqueThread created in thread().
     */
    private final @NonNull ToIntFunction<IUniqueThreadTracker.@NonNull ITrackedUniqueThread> uidAllocator;
    /**
     * Consulted by mmap to decide whether a mapped file names its process's executable.
     */
    private final @NonNull AttachedApkEntries attachedApkEntries;
    /**
     * Holds the latest thread per thread ID; entries are replaced but never removed, so a freed
     * thread stays until its ID is looked up again.
     */
    private final @NonNull TIntObjectMap<LinuxThreadTrackerUniqueThread> threadsByTid = new TIntObjectHashMap<>();

    /**
     * @param appTracingMode whether the VM traced one application only; it changes nothing here
     */
    public LinuxThreadTracker(long vmUID,
            @NonNull ToIntFunction<IUniqueThreadTracker.@NonNull ITrackedUniqueThread> uidAllocator,
            @NonNull List<LinuxKAllSymsSymbolToModuleTransform.@NonNull ModuleInfo> kernelModules,
            @NonNull AttachedApkEntries attachedApkEntries, boolean appTracingMode) {
        this.vmUID = vmUID;
        this.uidAllocator = uidAllocator;
        this.attachedApkEntries = attachedApkEntries;

        // Kernel addresses map to themselves, so the offsets are the addresses that kallsyms gives.
        final LinuxThreadTrackerUniqueThread kernel = thread(-1, 0);
        // Thread 0 is created at timestamp -1, before any event time, so it exists before the
        // first lookup.
        for (LinuxKAllSymsSymbolToModuleTransform.ModuleInfo module : kernelModules) {
            // An empty module name stands for the kernel image; any other module gets its name in
            // brackets, so a module named foo maps as [foo].
            kernel.mmap(module.address, module.address, module.length, module.name.isEmpty() ? IExecutablePath.KERNEL
                    : IExecutablePath.createFromPath("[" + module.name + "]"));
        }
    }

    /**
     * Resolves the task, marks it tracked, and only ever moves the last-seen time forward: a
     * thread seen at 200 and then tracked at 150 keeps 200.
     */
    @Override
    public @NonNull IUniqueThread track(long timestamp, @NonNull TaskId taskId) {
        final LinuxThreadTrackerUniqueThread thread = task(timestamp, taskId);
        thread.setTracked();
        if (timestamp > thread.getLastSeenTimestamp()) {
            thread.updateSeen(timestamp);
        }
        return thread;
    }

    /**
     * Both tasks are resolved at the fork time, so a child ID whose old thread was already freed
     * gets a new thread; the child is then given the parent.
     */
    @Override
    public void fork(long timestamp, @NonNull TaskId parentTaskId, @NonNull TaskId childTaskId) {
        final LinuxThreadTrackerUniqueThread parent = task(timestamp, parentTaskId);
        final LinuxThreadTrackerUniqueThread child = task(timestamp, childTaskId);
        child.fork(timestamp, parent);
    }

    /**
     * On exec, the thread is made its own process before the name is set, so the new name and exec
     * flag are applied to a process thread.
     */
    @Override
    public void rename(long timestamp, @NonNull TaskId taskId, @NonNull String comm, boolean exec) {
        final LinuxThreadTrackerUniqueThread thread = task(timestamp, taskId);
        // After an exec the task leads its own process.
        if (exec && !thread.isProcessThread()) {
            thread.setProcess(thread);
        }
        thread.setName(comm, exec);
    }

    /**
     * The image belongs to the process: a thread with no process becomes its own, and the path is
     * set on the process thread, which is this thread only when they are the same.
     */
    @Override
    public void image(long timestamp, @NonNull TaskId taskId, @NonNull String image) {
        final LinuxThreadTrackerUniqueThread thread = task(timestamp, taskId);
        if (thread.getProcessThread() == null) {
            thread.setProcess(thread);
        }
        NullChecking.neverNull(thread.getProcessThread())
                .setExecutablePath(IExecutablePath.createFromPath(image));
    }

    /**
     * The thread is freed but stays in threadsByTid; thread() replaces it once isFreed reports
     * true at a later lookup.
     */
    @Override
    public @NonNull IUniqueThread exit(long timestamp, @NonNull TaskId taskId) {
        final LinuxThreadTrackerUniqueThread thread = task(timestamp, taskId);
        thread.setFree(timestamp);
        return thread;
    }

    /**
     * The mapping goes to the task's process. An application file of an attached APK names a
     * process that has no executable yet.
     */
    @Override
    public void mmap(long timestamp, @NonNull TaskId taskId, long pgOff, long address, long length,
            @NonNull String filename) {
        final LinuxThreadTrackerUniqueThread thread = task(timestamp, taskId);
        // A thread with no process yet leads its own, so the mapping always has a process to go
        // to.
        if (thread.getProcessThread() == null) {
            thread.setProcess(thread);
        }
        final LinuxThreadTrackerUniqueThread process = NullChecking.neverNull(thread.getProcessThread());
        final IExecutablePath path = IExecutablePath.createFromPath(filename);
        process.mmap(pgOff, address, length, path);
        // Only the first matching APK file becomes the executable; if the process already has a
        // path, for example from image, it is left unchanged.
        if ((process.getExecutablePath() == null) && (attachedApkEntries.getApkEntriesForNameMatched(filename) != null)) {
            process.setExecutablePath(path);
        }
    }

    /**
     * The thread of the task, joined to its process when the task names one.
     */
    private @NonNull LinuxThreadTrackerUniqueThread task(long timestamp, @NonNull TaskId taskId) {
        final LinuxThreadTrackerUniqueThread thread = thread(timestamp, taskId.tid);
        final Integer pid = taskId.pid;
        // A pid is joined only once: a thread that already has a process keeps it even if a later
        // TaskId gives another pid, and a null pid leaves the thread unjoined.
        if ((pid != null) && (thread.getProcessThread() == null)) {
            // When pid equals tid, the thread is its own process; otherwise the pid's thread is
            // looked up or created at the same timestamp, so tid 1234 with pid 1200 joins thread
            // 1200.
            final LinuxThreadTrackerUniqueThread process = (pid == taskId.tid) ? thread : thread(timestamp, pid);
            // The process thread becomes its own process if it has none yet, so its
            // getProcessThread() is non-null after this step.
            if (process.getProcessThread() == null) {
                process.setProcess(process);
            }
            thread.setProcess(process);
        }
        return thread;
    }

    /**
     * Returns the stored thread for tid unless there is none or it is freed at this timestamp; in
     * that case a new thread starting at the timestamp replaces it, so tid 42 freed before time
     * 900 gets a fresh unique thread at 900.
     */
    private @NonNull LinuxThreadTrackerUniqueThread thread(long timestamp, int tid) {
        @Nullable LinuxThreadTrackerUniqueThread thread = threadsByTid.get(tid);
        if ((thread == null) || thread.isFreed(timestamp)) {
            thread = new LinuxThreadTrackerUniqueThread(vmUID, timestamp, uidAllocator, tid);
            threadsByTid.put(tid, thread);
        }
        return thread;
    }
}
