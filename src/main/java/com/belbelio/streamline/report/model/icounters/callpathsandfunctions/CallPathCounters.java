/*
 * Binds one call path index to the shared views. Each read is forwarded to them, so the counter
 * set keeps no values of its own and reports whatever the views hold at the time of the call.
 */
package com.belbelio.streamline.report.model.icounters.callpathsandfunctions;

import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPathCounterSet;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The counters of the call path at one index.
 */
public final class CallPathCounters implements IInstructionCounterCallPathCounterSet {
    private final @NonNull ICallPathAndFunctionCounterViews views;
    private final int index;

    public CallPathCounters(@NonNull ICallPathAndFunctionCounterViews views, int index) {
        this.views = views;
        this.index = index;
    }

    @Override
    public long getSelfCounterValue(int eventId, int dataPointIndex) {
        return views.getCallPathSelfValue(eventId, dataPointIndex, index);
    }

    /**
     * Total here means the cumulative value: the call path's own count plus those of every call
     * path below it.
     */
    @Override
    public long getTotalCounterValue(int eventId, int dataPointIndex) {
        return views.getCallPathCumulativeValue(eventId, dataPointIndex, index);
    }
}
