package com.belbelio.streamline.report.model.icounters;

/**
 * The counter values of one call path, per event and data point.
 */
public interface IInstructionCounterCallPathCounterSet {

	/** @return the count in this call path itself */
	long getSelfCounterValue(int eventId, int dataPointIndex);

	/** @return the count in this call path and all below it */
	long getTotalCounterValue(int eventId, int dataPointIndex);
}
