/*
 * Combines the instruction views and the source line views into one interface. It adds the number
 * of instruction rows and the accumulators that set the counts of each event and data point.
 */
package com.belbelio.streamline.report.model.icounters.instructionandsource;

import com.belbelio.streamline.report.model.icounters.IInstructionCounterInstructionViews;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSourcefileViews;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The counters of the instruction rows and of the source lines they come from.
 */
public interface IInstructionsAndSourcefileLineCounterViews
	extends IInstructionCounterInstructionViews, IInstructionCounterSourcefileViews {

	int numberOfInstructions();

	/** @return an accumulator that, when closed, sets the instruction counts of this event and data point */
	@NonNull InstructionsAndSourcefileLineIncidentCounterAccumulator createAccumulator(int eventId, int dataPointIndex);
}
