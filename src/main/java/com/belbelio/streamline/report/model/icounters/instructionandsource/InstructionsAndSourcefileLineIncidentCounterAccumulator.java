/*
 * Adds up counts per instruction row for one event and data point. On close it wraps the counts
 * array in in-memory values and passes them to the consumer, which may throw IOException.
 */
package com.belbelio.streamline.report.model.icounters.instructionandsource;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Adds up counts per instruction row; when closed, hands them on.
 */
public final class InstructionsAndSourcefileLineIncidentCounterAccumulator implements AutoCloseable {
	/**
	 * Receives the counts of one event and data point.
	 */
	@FunctionalInterface
	public interface IValuesConsumer {
		void accept(int eventId, int dataPointIndex,
			@NonNull InMemoryInstructionsAndSourcefileLineIncidentCounterValues values) throws IOException;
	}

	private final int eventId;
	private final int dataPointIndex;
	private final long @NonNull [] counts;
	private final @NonNull IValuesConsumer setValues;

	public InstructionsAndSourcefileLineIncidentCounterAccumulator(final int eventId, final int dataPointIndex,
		final int instructionCount, final @NonNull IValuesConsumer setValues) {
		this.eventId = eventId;
		this.dataPointIndex = dataPointIndex;
		this.counts = new long[instructionCount];
		this.setValues = setValues;
	}

	/**
	 * instructionIndex must be below the instructionCount given at construction, or
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public void addSelection(final int instructionIndex, final long value) {
		counts[instructionIndex] += value;
	}

	@Override
	public void close() throws IOException {
		// The counts array is handed over without a copy, and values reach the consumer only
		// through close.
		setValues.accept(eventId, dataPointIndex, new InMemoryInstructionsAndSourcefileLineIncidentCounterValues(counts));
	}
}
