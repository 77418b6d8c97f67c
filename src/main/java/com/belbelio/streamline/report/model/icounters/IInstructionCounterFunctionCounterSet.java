package com.belbelio.streamline.report.model.icounters;

/**
 * The counter values of one function, per event and data point.
 */
public interface IInstructionCounterFunctionCounterSet {

	/** @return the count in the function itself */
	long getSelfCounterValue(int eventId, int dataPointIndex);

	/** @return the count in the function and what it calls */
	long getTotalCounterValue(int eventId, int dataPointIndex);
}
