/*
 * Exposes a thread's identity, name, process thread, executable and the times it was seen, plus
 * address lookup over its mappings. Start and end timestamps may be null, while the seen
 * timestamps are always set.
 */
package com.belbelio.streamline.analysis.model.threads;

import org.eclipse.jdt.annotation.Nullable;

/**
 * One thread of a capture, unique across its machines and over time: a thread ID reused after
 * the thread ended is another unique thread.
 */
public interface IUniqueThread {
    /**
     * A null result means no mapping of the thread holds the address.
     */
    @Nullable
    ExecutablePathMapping findMMapping(long address);

    long getEarliestSeenTimestamp();

    @Nullable
    Long getEndTimestamp();

    @Nullable
    IExecutablePath getExecutablePath();

    long getLastSeenTimestamp();

    @Nullable
    String getName();

    /**
     * @return the thread's ID on its machine
     */
    int getOriginalID();

    @Nullable
    IUniqueThread getProcessThread();

    @Nullable
    Long getStartTimestamp();

    int getUID();

    long getVmUID();

    boolean isIdle();

    boolean isIgnored();

    boolean isKernel();
}
