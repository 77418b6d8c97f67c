/*
 * Carries the call paths that a recompute over a time range needs. They are set once at
 * construction and only read back through the getter.
 */
package com.belbelio.streamline.report.model.icounters.impl;

import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPaths;

import org.eclipse.jdt.annotation.NonNull;

/**
 * What a recompute over a time range works on.
 */
public final class RecomputeRangeProperties {
    private final @NonNull IInstructionCounterCallPaths callPaths;

    public RecomputeRangeProperties(@NonNull IInstructionCounterCallPaths callPaths) {
        this.callPaths = callPaths;
    }

    /** @return the call paths that the timeline's call path ids refer to */
    public @NonNull IInstructionCounterCallPaths getCallPaths() {
        return callPaths;
    }
}
