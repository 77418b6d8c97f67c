/*
 * Sums counter values per channel and per utid key within one bin. On writeData it emits each
 * key's total, reports per-channel and system-wide totals to the limits tracker, clears the maps
 * and advances the writer. consumeCounterValue ignores happenedInBin, so values flagged outside
 * the bin are added as well. discard drops pending totals without writing.
 */
package com.belbelio.streamline.report.shared.zoomlevelgeneration;

import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.utils.ArrayUtils;

import gnu.trove.iterator.TIntLongIterator;
import gnu.trove.map.TIntLongMap;
import gnu.trove.map.hash.TIntLongHashMap;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class SumZoomLevelGenerator extends AbstractZoomLevelGenerator {
	private final @NonNull TIntLongMap @NonNull [] channelData;

	public SumZoomLevelGenerator(int numberOfTicks, int numberOfChannels,
			@NonNull IZoomLevelBinDataWriter binDataWriter, @NonNull IZoomLevelLimitsTracker limitsTracker) {
		super(numberOfTicks, numberOfChannels, BinningDataMode.SUM, binDataWriter, limitsTracker);

		channelData = ArrayUtils.create(TIntLongMap[]::new, numberOfChannels, () -> new TIntLongHashMap(10, 0.5f, -1, 0L));
	}

	@Override
	public void consumeCounterValue(int channelNumber, @Nullable Integer utid, long value, boolean happenedInBin)
			throws IOException {
		final @NonNull TIntLongMap destination = channelData[channelNumber];
		
		final int key = IUniqueIds.mapNullableUtidToInt(utid);
		// Adds to an existing total or stores the value for a new key; 4 then 6 for one utid gives
		// 10.
		destination.adjustOrPutValue(key, value, value);
	}

	@Override
	public void discard() {
		for (@NonNull TIntLongMap map : channelData) {
			map.clear();
		}
	}

	@Override
	protected void writeData(@NonNull IZoomLevelBinDataWriter binDataWriter,
			@NonNull IZoomLevelLimitsTracker limitsTracker, int ticksRemaining) throws IOException {
		final long binIndex = binDataWriter.getCurrentIndex();
		long systemWideAggregate = 0L;

		for (int channelNumber = 0; channelNumber < channelData.length; ++channelNumber) {
			final @NonNull TIntLongMap map = channelData[channelNumber];
			long perChannelAggregate = 0L;
			
			if (!map.isEmpty()) {
				// Iterate over values
				for (TIntLongIterator it = map.iterator(); it.hasNext();) {
					it.advance();
					int key = it.key();
					long value = it.value();
					@Nullable Integer utid = IUniqueIds.mapIntToNullableUtid(key);
					
					binDataWriter.writeData(channelNumber, utid, value);
					
					// The system-wide total adds up every key of every channel: channels holding
					// 10 and 5 give 15.
					perChannelAggregate += value;
					systemWideAggregate += value;
				}
				// Cleared after writing so the next bin starts from zero.
				map.clear();
			} else {
				// Nothing happened, so just write a value of zero without any utid
				binDataWriter.writeData(channelNumber, null, 0L);
			}

			// An empty channel reports a total of 0.
			limitsTracker.updatePerChannelLimits(binIndex, channelNumber, BinningDataMode.SUM, perChannelAggregate);
		}

		limitsTracker.updateAggregateLimits(binIndex, BinningDataMode.SUM, systemWideAggregate);

		binDataWriter.next();
	}
}
