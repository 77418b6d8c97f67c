/*
 * Reads function values by event id, data point index and function index; FunctionCounters
 * forwards its reads here.
 */
package com.belbelio.streamline.report.model.icounters.callpathsandfunctions;

/**
 * The counter values of functions, by function index.
 */
public interface IInstructionCounterFunctionCounterSource {
    long getFunctionSelfValue(int eventId, int dataPointIndex, int index);

    long getFunctionCumulativeValue(int eventId, int dataPointIndex, int index);
}
