/*
 * Holds, in public final fields, the results one accumulator close produces: call path arrays
 * indexed by call path index, function arrays by function index, plus the maxima and the total.
 * The arrays are kept exactly as passed in.
 */
package com.belbelio.streamline.report.model.icounters.callpathsandfunctions;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The values of one event and data point: per call path index and per function index.
 */
public final class CallPathAndFunctionIncidentCounterValues {
    /**
     * Indexed by call path index; as filled by the accumulator, its entries add up to total.
     */
    public final long @NonNull [] callPathSelfCount;
    /** A call path's own count plus those of all call paths below it */
    public final long @NonNull [] callPathCumulativeCount;
    public final long @NonNull [] functionSelfCount;
    /** The cumulative counts of a function's call paths, not counting a call path below another of the same function */
    public final long @NonNull [] functionCumulativeCount;
    /**
     * As filled by the accumulator, the largest single entry of callPathSelfCount, or 0 when there
     * are none.
     */
    public final long maximumCallPathSelfValue;
    public final long maximumFunctionSelfValue;
    /** The sum of the call paths' own counts */
    public final long total;

    public CallPathAndFunctionIncidentCounterValues(long @NonNull [] callPathSelfCount,
            long @NonNull [] callPathCumulativeCount, long @NonNull [] functionSelfCount,
            long @NonNull [] functionCumulativeCount, long maximumCallPathSelfValue, long maximumFunctionSelfValue,
            long total) {
        this.callPathSelfCount = callPathSelfCount;
        this.callPathCumulativeCount = callPathCumulativeCount;
        this.functionSelfCount = functionSelfCount;
        this.functionCumulativeCount = functionCumulativeCount;
        this.maximumCallPathSelfValue = maximumCallPathSelfValue;
        this.maximumFunctionSelfValue = maximumFunctionSelfValue;
        this.total = total;
    }
}
