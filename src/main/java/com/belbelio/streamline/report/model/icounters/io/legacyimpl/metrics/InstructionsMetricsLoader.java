/*
 * Reads one little-endian long per instruction from metrics/instructions.bin and adds each value
 * to an accumulator that the views create for the given event id and counter array index. The
 * number of values read comes from the views, not from the file length. Instruction ids are
 * assigned in file order, starting at 0. The accumulator is closed by try-with-resources even when
 * the file is missing and nothing was added.
 */
package com.belbelio.streamline.report.model.icounters.io.legacyimpl.metrics;

import com.belbelio.streamline.common.utility.io.CountedInputStream;
import com.belbelio.streamline.common.utility.io.IProgressTracker;
import com.belbelio.streamline.common.utility.io.LittleEndianDataInputStream;
import com.belbelio.streamline.report.model.icounters.instructionandsource.IInstructionsAndSourcefileLineCounterViews;
import com.belbelio.streamline.report.model.icounters.instructionandsource.InstructionsAndSourcefileLineIncidentCounterAccumulator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

public abstract class InstructionsMetricsLoader {
	
	public static void load(final @NonNull IProgressTracker progressTracker, final @NonNull File metricsDir,
			final int counterValueEventId, final int counterArrayIndex,
			final @NonNull IInstructionsAndSourcefileLineCounterViews views)
			throws IOException, InterruptedException {
		final int numberOfInstructions = views.numberOfInstructions();
		try (final InstructionsAndSourcefileLineIncidentCounterAccumulator instructionAppender = views
				.createAccumulator(counterValueEventId, counterArrayIndex)) {
			final @NonNull
			File file = new File(new File(metricsDir, "metrics"), "instructions.bin");
			progressTracker.setSubTaskTitle(file.getPath());
			try (CountedInputStream countDynamicIn = new CountedInputStream(file)) {
				progressTracker.setProgressProvider(countDynamicIn);
				try (LittleEndianDataInputStream dynamicIn = new LittleEndianDataInputStream(countDynamicIn)) {
					// Value i in the file belongs to instruction i, so the file must list the
					// instructions in id order.
					for (int instructionId = 0; instructionId < numberOfInstructions; ++instructionId) {

						final long counterValue = dynamicIn.readLELong();
						instructionAppender.addSelection(instructionId, counterValue);
						// Updates progress every 50000 instructions, starting at id 0.
						if(instructionId % 50000 == 0) {
							progressTracker.update();
						}
					}
				}
			} catch (FileNotFoundException e) {
				// no instruction metrics to load
			}
			// Runs after a normal read and after the missing-file case, but it is skipped if any
			// other exception leaves the method.
			progressTracker.setProgressProvider(null);
		}
	}
	
}
