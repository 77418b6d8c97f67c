/*
 * Holds the state of one Linux thread seen in a capture: when it was first and last seen, when it
 * started and ended, its comm name, whether it is tracked, and a link to the thread that stands
 * for its process. A process thread links to itself and owns the executable path and the sorted
 * list of memory mappings, and other threads answer path and mapping queries through that link.
 * The protected methods fork, setName, setExecutablePath, mmap, updateSeen and setFree change this
 * state, and isFreed reports when the record has been ended long enough. Comm names are compared
 * against COMM_LENGTH, so names and executable paths are reconciled in both directions.
 * mmapsSinceComm lets mmap spot an exec whose old mappings are still present.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.analysis.model.threads.ExecutablePathMapping;
import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.utils.NullChecking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToIntFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class LinuxThreadTrackerUniqueThread implements IUniqueThreadTracker.ITrackedUniqueThread {

    /**
     * Comm names of this length or longer are treated as possibly cut short, so a longer
     * executable base name that ends with them may replace them.
     */
    private static final int COMM_LENGTH = 15;

    /**
     * A placeholder base name. setName matches it by its suffix, and setExecutablePath swaps it
     * for an Android package name.
     */
    private static final @NonNull String PRE_INITIALIZED = "<pre-initialized>";

    private final long vmUID;
    private final long firstSeen;
    private final int tid;
    private final int uid;

    private long lastSeen;
    private @Nullable Long startTimestamp;
    private @Nullable Long endTimestamp;
    private @Nullable String name;
    private boolean tracked;
    private @Nullable IExecutablePath executablePath;

    /**
     * Non-overlapping mappings, kept in ascending address order by mmap. The list is only
     * meaningful on a process thread.
     */
    private final @NonNull List<@NonNull ExecutablePathMapping> mmaps = new ArrayList<>(0);
    /**
     * Set once a mapping has been added since the last name change. setName and a name-changing
     * setExecutablePath clear it, so the next mmap can check for an exec.
     */
    private boolean mmapsSinceComm;

    /**
     * Null until linked. It points to itself for a process thread and otherwise to the thread
     * chosen by setProcess.
     */
    private @Nullable LinuxThreadTrackerUniqueThread processThread;

    public LinuxThreadTrackerUniqueThread(long vmUID, long timestamp,
                                          @NonNull ToIntFunction<IUniqueThreadTracker.@NonNull ITrackedUniqueThread> uidSupplier,
                                          int tid) {
        assert (tid >= 0);

        this.vmUID = vmUID;
        // When the supplier runs, only vmUID has been assigned, so it must not rely on tid, the
        // timestamps or the process link.
        this.uid = uidSupplier.applyAsInt(this);
        this.firstSeen = timestamp;
        this.lastSeen = timestamp;
        this.tracked = false;
        this.mmapsSinceComm = true;
        this.tid = tid;
        // The idle thread, tid 0, is its own process and is reported as kernel.
        if (tid == 0) {
            setProcess(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof LinuxThreadTrackerUniqueThread) {
            LinuxThreadTrackerUniqueThread that = (LinuxThreadTrackerUniqueThread) obj;
            // Compares every identity and state field except the mappings. hashCode uses uid
            // alone, which stays consistent because equal objects share a uid.
            return (this.uid == that.uid) &&
                    (this.tid == that.tid) &&
                    (this.tracked == that.tracked) &&
                    (this.lastSeen == that.lastSeen) &&
                    (this.firstSeen == that.firstSeen) &&
                    (NullChecking.equalsNullable(this.startTimestamp, that.startTimestamp)) &&
                    (NullChecking.equalsNullable(this.endTimestamp, that.endTimestamp)) &&
                    (NullChecking.equalsNullable(this.processThread, that.processThread)) &&
                    (NullChecking.equalsNullable(this.name, that.name)) &&
                    (NullChecking.equalsNullable(this.executablePath, that.executablePath));
        }
        return false;
    }

    public @Nullable ExecutablePathMapping findMMapping(long address) {
        // Mappings live on the process thread; a thread with no process link searches its own list
        // instead.
        LinuxThreadTrackerUniqueThread processThread = getProcessThread();
        @NonNull List<@NonNull ExecutablePathMapping> mmaps =
                (processThread != null) ? processThread.mmaps : this.mmaps;
        return ExecutablePathMapping.findMMapping(mmaps, address);
    }

    public long getEarliestSeenTimestamp() {
        return firstSeen;
    }

    public @Nullable Long getEndTimestamp() {
        return endTimestamp;
    }

    public @Nullable IExecutablePath getExecutablePath() {
        LinuxThreadTrackerUniqueThread processThread = this.processThread;
        // With no process link the path is unknown. A process thread answers for itself (giving
        // the kernel path when it is the kernel), and any other thread asks its process thread.
        if (processThread == null) {
            return null;
        } else if (this == processThread) {
            return isKernel() ? IExecutablePath.KERNEL : executablePath;
        } else {
            return processThread.getExecutablePath();
        }
    }

    public long getLastSeenTimestamp() {
        return lastSeen;
    }

    public @NonNull List<@NonNull ExecutablePathMapping> getMMaps() {
        return Collections.unmodifiableList(mmaps);
    }

    public @Nullable String getName() {
        @Nullable String name = this.name;
        if (name != null) {
            return name;
        }
        // When no comm has been seen, a process thread falls back to the base name of its
        // executable path, while other threads stay unnamed.
        @Nullable IExecutablePath executablePath = getExecutablePath();
        // Fallback to process-name
        if (isProcessThread() && (executablePath != null)) {
            return executablePath.getBaseName();
        }
        return null;
        // Name is unknown, this thread has not been forked and no comm has been seen
    }

    public int getOriginalID() {
        return tid;
    }

    @Override
    public @Nullable LinuxThreadTrackerUniqueThread getProcessThread() {
        return processThread;
    }

    public @Nullable Long getStartTimestamp() {
        return startTimestamp;
    }

    public int getUID() {
        return uid;
    }

    public long getVmUID() {
        return vmUID;
    }

    @Override
    public int hashCode() {
        return uid;
    }

    public boolean isIdle() {
        return (tid == 0);
    }

    public boolean isIgnored() {
        return !tracked;
    }

    public boolean isKernel() {
        LinuxThreadTrackerUniqueThread processThread = this.processThread;
        // tid 0 is always kernel, and other linked threads take the answer from their process
        // thread. A process thread or an unlinked thread with a non-zero tid is not kernel.
        if ((tid == 0)) {
            assert (this == processThread) || (processThread == null);
            return true;
        } else if ((this != processThread) && (processThread != null)) {
            return processThread.isKernel();
        } else {
            return false;
        }
    }

    public boolean isProcessThread() {
        return this == processThread;
    }

    @Override
    public void mmap(long fileOffset, long mapAddress, long length,
                     @NonNull IExecutablePath executablePath) {
        assert (isProcessThread());

        // Zero-length mappings are ignored and leave the list and mmapsSinceComm unchanged.
        if (length == 0) {
            return;
        }

        // Ensure the executablePath is still correct
        @Nullable String name = this.name;
        // If no mapping has arrived since the last comm and the new file's base name starts with
        // that comm, the process has exec'd a new image. In that case the old mappings are
        // discarded and the new path is adopted.
        if (!mmapsSinceComm && (name != null) && executablePath.getBaseName().startsWith(this.name)) {
            // New executable has been exec'd but the old mmaps not yet removed
            mmaps.clear();
            setExecutablePath(executablePath);
        }
        mmapsSinceComm = true;

        // Correct the list mmaps on the thread by overwriting any mmaps that were overwritten
        long endAddress = mapAddress + length - 1;
        @NonNull ExecutablePathMapping newMapping = new ExecutablePathMapping(
                executablePath,
                fileOffset,
                mapAddress,
                length
        );
        // Walks the sorted list, where contains, as used here, is below zero for an address under
        // a mapping, zero inside it and above zero past it. The inner loop re-examines the same
        // index after a removal or trim, and break scan moves on to the next mapping.
        for (int index = 0; index < mmaps.size(); index++) {
            scan:
            while (index < mmaps.size()) {
                ExecutablePathMapping mapping = mmaps.get(index);
                // An identical range is simply replaced in place.
                if ((mapping.mapAddress == mapAddress) && (mapping.length == length)) {
                    // Found mapping to overwrite
                    mmaps.set(index, newMapping);
                    return;
                }
                // A mapping fully covered by the new range is removed, and one that the new range
                // starts inside is trimmed to its head. One that holds only the new range's tail
                // is replaced by the new range followed by its remainder.
                int containsStart = mapping.contains(mapAddress);
                int containsEnd = mapping.contains(endAddress);
                // The new range ends before this mapping, so it belongs just ahead of it.
                if (containsEnd < 0) {
                    // Add mapping below value
                    mmaps.add(index, newMapping);
                    return;
                } else if (containsStart > 0) {
                    // Add mapping above value
                    break scan;
                } else if ((containsStart < 0) && (containsEnd > 0)) {
                    // Remove pre-existing mapping that is overwritten
                    mmaps.remove(index);
                } else if (containsStart == 0) {
                    // head within mapping range
                    if (containsEnd == 0) {
                        // head AND tail within mapping range
                        long endAddressOffset = endAddress - mapping.mapAddress + 1;
                        // The new range lies inside this mapping, which is split around it. For
                        // example, take an old mapping at 0x1000 with length 0x3000 and file
                        // offset 0, and a new one at 0x2000 with length 0x1000. This gives an
                        // endAddressOffset of 0x2000, a head of length 0x1000, and a tail of
                        // length 0x1000 at 0x3000 with file offset 0x2000. Empty pieces are not
                        // added.
                        long headLength = mapAddress - mapping.mapAddress;
                        long tailLength = mapping.length - endAddressOffset;
                        long tailOffset = endAddressOffset + mapping.fileOffset;
                        mmaps.remove(index);
                        if (headLength != 0) {
                            mmaps.add(index, new ExecutablePathMapping(
                                    mapping.executablePath,
                                    mapping.fileOffset,
                                    mapping.mapAddress,
                                    headLength
                            ));
                            index++;
                        }
                        mmaps.add(index, newMapping);
                        index++;
                        if (tailLength != 0) {
                            mmaps.add(index, new ExecutablePathMapping(
                                    mapping.executablePath,
                                    tailOffset,
                                    endAddress + 1,
                                    tailLength
                            ));
                        }
                        return;
                    } else {
                        assert (containsEnd > 0);
                        // head within mapping range but not tail
                        long headLength = mapAddress - mapping.mapAddress;
                        // The head is kept when the new range starts after the mapping's start;
                        // otherwise the mapping is fully covered and removed. On the next pass the
                        // trimmed head lies below the new start, so it is skipped.
                        if (headLength != 0) {
                            mmaps.set(index, new ExecutablePathMapping(
                                    mapping.executablePath,
                                    mapping.fileOffset,
                                    mapping.mapAddress,
                                    headLength
                            ));
                        } else {
                            mmaps.remove(index);
                        }
                    }
                } else if (containsEnd == 0) {
                    assert (containsStart < 0);
                    // tail within mapping range but not head
                    long endAddressOffset = endAddress - mapping.mapAddress + 1;
                    // The new range covers this mapping's start, so it takes the mapping's slot.
                    // The bytes after endAddress follow it, with the file offset advanced by the
                    // covered length.
                    long tailLength = mapping.length - endAddressOffset;
                    long tailOffset = endAddressOffset + mapping.fileOffset;
                    mmaps.set(index, newMapping);
                    if (tailLength != 0) {
                        mmaps.add(index + 1, new ExecutablePathMapping(
                                mapping.executablePath,
                                tailOffset,
                                endAddress + 1,
                                tailLength
                        ));
                    }
                    return;
                } else {
                    throw new AssertionError();
                }
            }
        }
        // Append mapping to end
        mmaps.add(newMapping);
    }

    @Override
    public String toString() {
        LinuxThreadTrackerUniqueThread processThread = this.processThread;
        return String.format(
                "UniqueThread [uid=%s.%s, tid=%s.%s, name=%s, tracked=%s, firstSeen=%s, lastSeen=%s, startTimestamp=%s, endTimestamp=%s, executablePath=%s]",
                (processThread != null) ? processThread.uid : "?",
                uid,
                (processThread != null) ? processThread.tid : "?",
                tid,
                getName(),
                tracked,
                firstSeen,
                lastSeen,
                startTimestamp,
                endTimestamp,
                executablePath
        );
    }

    protected void fork(long timestamp, @Nullable LinuxThreadTrackerUniqueThread parentThread) {
        // Records the start time. Given a parent, the thread inherits the parent's name if it has
        // none. A process thread also takes the path and mappings of whichever thread
        // NullChecking.neverNullOr picks from the parent's process thread and the parent.
        startTimestamp = timestamp;
        if (parentThread != null) {
            if (name == null) {
                name = parentThread.getName();
            }
            if (isProcessThread()) {
                @NonNull LinuxThreadTrackerUniqueThread parentProcessThread =
                        NullChecking.neverNullOr(parentThread.getProcessThread(), parentThread);
                setExecutablePath(parentProcessThread.executablePath);
                // The list is refilled with the parent's entries, so later mmap calls on either
                // thread do not change the other's list.
                mmaps.clear();
                mmaps.addAll(parentProcessThread.mmaps);
            }
        }
    }

    /**
     * A thread with no end is never freed. An end of -1 or below counts as freed once timestamps
     * are non-negative and stays live while both are negative. Otherwise the timestamp must pass
     * the end by at least 1e9; for example, an end of 5e9 and a timestamp of 6e9 give a delta of
     * 1e9 and true.
     */
    protected boolean isFreed(long timestamp) {
        @Nullable Long endTimestamp = this.endTimestamp;
        if (endTimestamp == null) {
            return false;
        }
        long endTimestampValue = endTimestamp;
        if ((endTimestampValue <= -1) && (timestamp > -1)) {
            return true;
        }
        if ((endTimestampValue <= -1) && (timestamp <= -1)) {
            return false;
        }

        long delta = timestamp - endTimestampValue;
        if ((timestamp > endTimestampValue) && (delta >= 1e9)) {
            return true;
        }
        return false;
    }

    protected void setExecutablePath(@Nullable IExecutablePath executablePath) {
        assert (!isKernel());
        assert (isProcessThread());
        if (executablePath != null) {
            // NOTE: Some processors may have mapped the object-file to the APK android package
            String pkg = executablePath.extractAndroidPackageName();
            String baseName = executablePath.getBaseName();
            if (pkg != null) {
                if (baseName.contentEquals(PRE_INITIALIZED) || pkg.contentEquals(baseName)) {
                    executablePath = IExecutablePath.createFromPath(pkg);
                }
            }
        }
        this.executablePath = executablePath;

        // Update thread name if necessary
        @Nullable String name = this.name;
        // The comm is replaced by the longer base name when the path is abstract or the name may
        // be truncated, and the base name ends with the name (or the name is a tail of the
        // placeholder). For example, the 15-character name "ple.foo.service" with base name
        // "com.example.foo.service" becomes the full base name.
        if ((name != null) && (executablePath != null) &&
                ((executablePath.isAbstractPath()) || (name.length() >= COMM_LENGTH)) &&
                (executablePath.getBaseName().endsWith(name) || PRE_INITIALIZED.endsWith(name))) {
            // Executable path does go with the older COMM and has a longer name
            this.name = executablePath.getBaseName();
            this.mmapsSinceComm = false;
        }
    }

    protected void setFree(long timestamp) {
        // The end must not come before the last sighting.
        assert (timestamp >= lastSeen);
        endTimestamp = timestamp;
    }

    protected void setName(@NonNull String name, boolean exec) {
        IExecutablePath executablePath = getExecutablePath();
        // The path supplies the full name when it is abstract or the comm may be truncated, and
        // its base name ends with the new comm.
        boolean executablePathIsFullName = ((executablePath != null) &&
                ((executablePath.isAbstractPath()) || (name.length() >= COMM_LENGTH)) &&
                (executablePath.getBaseName().endsWith(name)));
        // The suffix matches the placeholder. While the placeholder is still the name, a new comm
        // that the path does not explain becomes the executable path.
        if (!executablePathIsFullName &&
                ((this.name != null) && this.name.endsWith("re-initialized>"))) {
            // The current name is still the pre-initialized placeholder, so take the executable path from the new name
            this.executablePath = IExecutablePath.createFromPath(name);
        }
        if (executablePathIsFullName) {
            assert (executablePath != null);
            this.name = executablePath.getBaseName();
        } else {
            this.name = name;
        }
        // On exec, the process's old mappings and path no longer apply and are dropped.
        if (exec) {
            assert (isProcessThread());
            this.mmaps.clear();
            this.executablePath = null;
        }
        // Cleared so that the first mmap after this name change runs the exec check.
        this.mmapsSinceComm = false;
    }

    protected void setProcess(@NonNull LinuxThreadTrackerUniqueThread processThread) {
        assert (processThread.isProcessThread() || (processThread == this) || processThread.isKernel());
        // A thread passed in that is neither a process thread nor this one is replaced by its own
        // process link, so links lead straight to a process thread.
        if ((!processThread.isProcessThread()) && (processThread != this)) {
            this.processThread = processThread.getProcessThread();
        } else {
            this.processThread = processThread;
        }
    }

    protected void setTracked() {
        this.tracked = true;
    }

    protected void updateSeen(long timestamp) {
        // No ordering is checked here, so lastSeen simply takes whatever timestamp is passed.
        lastSeen = timestamp;
    }
}
