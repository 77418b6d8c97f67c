package com.belbelio.streamline.report.model.icounters;

/**
 * An abstraction over any structure that can retrieve counter values based on a column and counter set index.
 */
public interface IInstructionCounterGetter {

	/**
	 * Returns the counter value at this column within the given counter set.
	 */
	public long getCounterValue(int column, int counterSet);

}
