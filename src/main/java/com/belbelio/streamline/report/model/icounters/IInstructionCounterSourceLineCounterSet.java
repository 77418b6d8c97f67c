/*
 * Gives one count per event id and data point index.
 */
package com.belbelio.streamline.report.model.icounters;

/**
 * The counter values of a source line, or of a group of its instructions.
 */
public interface IInstructionCounterSourceLineCounterSet {

	long getCounterValue(int eventId, int dataPointIndex);
}
