package com.belbelio.streamline.report.model.icounters.io;

import gnu.trove.map.TIntLongMap;

import java.util.function.BiConsumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The counts of a capture's timeline, in bins.
 */
public interface IIncidentCounterDataSource {

	/**
	 * Gives the consumer, for each bin that covers part of the range, the counts by call path id
	 * and, if wanted, by instruction row (null where a bin has no data).
	 *
	 * @param startTick the first tick (microsecond) of the range
	 * @param endTickInclusive the last tick of the range
	 */
	void loadRange(boolean wantInstructions, long startTick, long endTickInclusive,
			@NonNull BiConsumer<@Nullable TIntLongMap, @Nullable TIntLongMap> consumer) throws InterruptedException;
}
