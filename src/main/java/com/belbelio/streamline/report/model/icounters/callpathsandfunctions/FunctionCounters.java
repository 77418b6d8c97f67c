/*
 * Binds one function index to a counter source and forwards each read to it. The set keeps no
 * copies, so it reports whatever the source holds at the time of the call.
 */
package com.belbelio.streamline.report.model.icounters.callpathsandfunctions;

import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionCounterSet;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The counters of the function at one index of a source.
 */
public final class FunctionCounters implements IInstructionCounterFunctionCounterSet {
    private final @NonNull IInstructionCounterFunctionCounterSource source;
    private final int index;

    public FunctionCounters(@NonNull IInstructionCounterFunctionCounterSource source, int index) {
        this.source = source;
        this.index = index;
    }

    @Override
    public long getSelfCounterValue(int eventId, int dataPointIndex) {
        return source.getFunctionSelfValue(eventId, dataPointIndex, index);
    }

    /**
     * The total maps to getFunctionCumulativeValue, not to a sum of self values.
     */
    @Override
    public long getTotalCounterValue(int eventId, int dataPointIndex) {
        return source.getFunctionCumulativeValue(eventId, dataPointIndex, index);
    }
}
