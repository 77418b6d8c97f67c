/*
 * Reads per instruction row counts for one event and data point. replace returns the object to use
 * from then on, so a holder keeps its result rather than the old reference; it may throw
 * IOException.
 */
package com.belbelio.streamline.report.model.icounters.instructionandsource;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The count of each instruction row, for one event and data point.
 */
public interface IInstructionsAndSourcefileLineIncidentCounterValues {

	long getInstructionCount(int index);

	/** @return values holding the counts of {@code values} in place of these */
	@NonNull IInstructionsAndSourcefileLineIncidentCounterValues replace(
		@NonNull InMemoryInstructionsAndSourcefileLineIncidentCounterValues values) throws IOException;
}
