/*
 * Loads per-call-path counter values from metrics/callpaths.bin under the given directory and
 * passes each id and value pair to the setter. The file is read as little-endian records while the
 * tracker reports progress. A missing file loads nothing.
 */
package com.belbelio.streamline.report.model.icounters.io.legacyimpl.metrics;

import com.belbelio.streamline.common.utility.io.CountedInputStream;
import com.belbelio.streamline.common.utility.io.IProgressTracker;
import com.belbelio.streamline.common.utility.io.LittleEndianDataInputStream;
import com.belbelio.utils.function.IIntLongConsumer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

public abstract class CallPathMetricsLoader {
	/**
	 * Each record holds an int id followed by a long value, which is 4 + 8 = 12 bytes, written
	 * here as three int widths.
	 */
	private static final int DYNAMIC_DATA_SIZE = 3 * Integer.BYTES;

	public static void loadCallPathCounts(final @NonNull IProgressTracker progressTracker,
			final @NonNull File metricsDir, final @NonNull IIntLongConsumer callPathCountSetter)
			throws IOException, InterruptedException {
		final @NonNull
		File file = new File(new File(metricsDir, "metrics"), "callpaths.bin");
		// The record count is the file length divided by 12, so trailing bytes that do not fill a
		// whole record are ignored. For example, 125 bytes gives 10 records.
		final int numberOfCallPaths = (int) (file.length() / DYNAMIC_DATA_SIZE);
		progressTracker.setSubTaskTitle(file.getPath());
		try (CountedInputStream countDynamicIn = new CountedInputStream(file)) {
			progressTracker.setProgressProvider(countDynamicIn);
			try (LittleEndianDataInputStream dynamicIn = new LittleEndianDataInputStream(countDynamicIn)) {
				for (int callPathIndex = 0; callPathIndex < numberOfCallPaths; ++callPathIndex) {
					final int callPathId = dynamicIn.readLEInt();
					final long counterValue = dynamicIn.readLELong();
					// Updates progress once every 1000 records to limit tracker calls.
					if(callPathIndex % 1000 == 0) {
						progressTracker.update();
					}
					callPathCountSetter.accept(callPathId, counterValue);	
				}
			}
		} catch (FileNotFoundException e) {
			// no call path metrics to load
		} finally {
			progressTracker.update();
			progressTracker.setProgressProvider(null);
		}
	}

}
