/*
 * Looks up instruction table rows by index, and the counter set of a given row.
 */
package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.IInstructionsFile;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The instruction rows with their counters.
 */
public interface IInstructionCounterInstructionViews {

	/**
	 * Takes the row object itself rather than its index.
	 */
	@NonNull IInstructionCounterInstructionCounterSet getCounters(IInstructionsFile.@NonNull IInstructionsFileEntry entry);

	IInstructionsFile.@NonNull IInstructionsFileEntry getInstruction(int index);
}
