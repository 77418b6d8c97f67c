/*
 * Pairs one instruction table row with its counts, which are read per event id and data point
 * index.
 */
package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.IInstructionsFile;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The counter values of one instruction row.
 */
public interface IInstructionCounterInstructionCounterSet {

	IInstructionsFile.@NonNull IInstructionsFileEntry getInstruction();

	long getCounterValue(int eventId, int dataPointIndex);
}
