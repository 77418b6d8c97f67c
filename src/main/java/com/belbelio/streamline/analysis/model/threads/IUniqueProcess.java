/*
 * Exposes a process's identity (machine process ID, capture-wide UID, VM UID), its executable, its
 * main thread and the times it was seen. Start and end timestamps may be null; the seen timestamps
 * are always set.
 */
package com.belbelio.streamline.analysis.model.threads;

import org.eclipse.jdt.annotation.Nullable;

/**
 * One process of a capture, unique across its machines and over time.
 */
public interface IUniqueProcess {
    long getEarliestSeenTimestamp();

    @Nullable
    Long getEndTimestamp();

    @Nullable
    IExecutablePath getExecutablePath();

    long getLastSeenTimestamp();

    /**
     * @return the process ID on its machine
     */
    int getOriginalID();

    @Nullable
    IUniqueThread getProcessThread();

    @Nullable
    Long getStartTimestamp();

    int getUID();

    long getVmUID();

    boolean isIgnored();
}
