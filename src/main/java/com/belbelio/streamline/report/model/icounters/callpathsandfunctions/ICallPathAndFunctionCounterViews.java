/*
 * Joins the function counter source, the call path counter set factory and the function views into
 * one interface. Counter values are read by event id, data point index and call path or function
 * index. They are set per event and data point through the accumulators that createAccumulator
 * returns, and the maxima and total are read back beside them.
 */
package com.belbelio.streamline.report.model.icounters.callpathsandfunctions;

import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionViews;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The counter values of the call paths and of their functions, by index, per event and data point.
 */
public interface ICallPathAndFunctionCounterViews extends IInstructionCounterFunctionCounterSource,
        IInstructionCounterCallPathCounterSetFactory, IInstructionCounterFunctionViews {

    /** @return an accumulator that, when closed, sets the values of this event and data point */
    @NonNull CallPathAndFunctionIncidentCounterAccumulator createAccumulator(int eventId, int dataPointIndex);

    long getCallPathCumulativeValue(int eventId, int dataPointIndex, int index);

    long getCallPathSelfValue(int eventId, int dataPointIndex, int index);

    /** @return the largest call path self value over the event's data points */
    long getMaximumCallPathSelfValue(int eventId);

    /** @return the largest function self value over the event's data points */
    long getMaximumFunctionSelfValue(int eventId);

    /**
     * This form covers a single data point, unlike the one-argument form, which spans all of the
     * event's data points.
     */
    long getMaximumCallPathSelfValue(int eventId, int dataPointIndex);

    long getMaximumFunctionSelfValue(int eventId, int dataPointIndex);

    /** @return the sum of all call path self values */
    long getTotal(int eventId, int dataPointIndex);
}
