/*
 * Keeps instruction counts in the array it is given and reads each one with a plain array access.
 */
package com.belbelio.streamline.report.model.icounters.instructionandsource;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Instruction counts held in an array.
 */
public final class InMemoryInstructionsAndSourcefileLineIncidentCounterValues
	implements IInstructionsAndSourcefileLineIncidentCounterValues {
	public final long @NonNull [] instructionCount;

	public InMemoryInstructionsAndSourcefileLineIncidentCounterValues(final long @NonNull [] instructionCount) {
		this.instructionCount = instructionCount;
	}

	@Override
	public long getInstructionCount(final int index) {
		// An index outside the array throws ArrayIndexOutOfBoundsException.
		return instructionCount[index];
	}

	@Override
	public @NonNull IInstructionsAndSourcefileLineIncidentCounterValues replace(
		final @NonNull InMemoryInstructionsAndSourcefileLineIncidentCounterValues values) {
		// In memory there is nothing to update, so the new values take the place of these as they
		// are.
		return values;
	}
}
