/*
 * Identifies a thread by its tid, with an optional pid. Two ids are equal only when both the tid
 * and the pid match. So a tid with an unknown pid differs from the same tid with a known pid.
 */
package com.belbelio.streamline.protocol.misc;

import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A thread, with its process where known.
 */
public final class TaskId {
    public final @Nullable Integer pid;
    public final int tid;

    public TaskId(int tid) {
        this(null, tid);
    }

    public TaskId(@Nullable Integer pid, int tid) {
        this.pid = pid;
        this.tid = tid;
    }

    /**
     * @return the pid if known, otherwise the tid
     */
    public int getPidOrTid() {
        final Integer p = pid;
        return p != null ? p.intValue() : tid;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof TaskId) && Objects.equals(((TaskId) obj).pid, pid) && ((TaskId) obj).tid == tid;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null pid. So TaskId(5) hashes to 5, and TaskId(1, 5)
        // hashes to 1 * 31 + 5 = 36.
        return Objects.hashCode(pid) * 31 + tid;
    }

    @Override
    public String toString() {
        return "TaskId(" + pid + ", " + tid + ")";
    }
}
