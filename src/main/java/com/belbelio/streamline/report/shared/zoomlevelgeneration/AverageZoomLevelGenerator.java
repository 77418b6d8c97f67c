/*
 * Averages counter values per channel and per utid key over one bin, keeping a running sum and a
 * running count per key in two parallel maps. In consumeCounterValue, channelsWithDataInBin
 * decides the path: the first in-bin value for a key restarts its sum and count, later out-of-bin
 * values for that key are ignored, and any other value is added in. writeData emits each key's
 * integer average and reports count-weighted per-channel and system-wide averages to the limits
 * tracker. It then clears the bin and advances the writer; discard clears without writing.
 */
package com.belbelio.streamline.report.shared.zoomlevelgeneration;

import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.utils.ArrayUtils;

import gnu.trove.iterator.TIntLongIterator;
import gnu.trove.map.TIntLongMap;
import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class AverageZoomLevelGenerator extends AbstractZoomLevelGenerator {
	/**
	 * The sum and count maps always gain and lose keys together, and both return 0 for a missing
	 * key, as set in the constructor.
	 */
	private final @NonNull TIntLongMap @NonNull [] channelDataSum;
	private final @NonNull TIntLongMap @NonNull [] channelDataCount;
	private final @NonNull TIntSet @NonNull [] channelsWithDataInBin;

	public AverageZoomLevelGenerator(int numberOfTicks, int numberOfChannels,
			@NonNull IZoomLevelBinDataWriter binDataWriter, @NonNull IZoomLevelLimitsTracker limitsTracker) {
		super(numberOfTicks, numberOfChannels, BinningDataMode.AVERAGE, binDataWriter, limitsTracker);

		this.channelDataSum = ArrayUtils.create(TIntLongMap[]::new, numberOfChannels,
				() -> new TIntLongHashMap(10, 0.5f, -1, 0L));
		this.channelDataCount = ArrayUtils.create(TIntLongMap[]::new, numberOfChannels,
				() -> new TIntLongHashMap(10, 0.5f, -1, 0L));
		this.channelsWithDataInBin = ArrayUtils.create(TIntSet[]::new, numberOfChannels, () -> new TIntHashSet(10, 0.5f, 0));
	}

	@Override
	public void consumeCounterValue(int channelNumber, @Nullable Integer utid, long value, boolean happenedInBin)
			throws IOException {
		final @NonNull TIntLongMap destinationSum = channelDataSum[channelNumber];
		final @NonNull TIntLongMap destinationCount = channelDataCount[channelNumber];

		final int key = IUniqueIds.mapNullableUtidToInt(utid);
		
		final boolean alreadyHappenedInBin = channelsWithDataInBin[channelNumber].contains(key);

		// Restarts the key at sum = value and count = 1, discarding anything accumulated from
		// values outside the bin.
		if (happenedInBin && (!alreadyHappenedInBin)) {
			destinationSum.put(key, value);
			destinationCount.put(key, 1L);
		} else if ((!happenedInBin) && alreadyHappenedInBin) {
			// Getting data from the previous bin
		} else {
			// Successive value: aggregate using addition
			destinationSum.adjustOrPutValue(key, value, value);
			// adjustOrPutValue adds to an existing entry or inserts the given value when the key
			// is absent, so a first value also yields sum = value and count = 1.
			destinationCount.adjustOrPutValue(key, 1L, 1L);
		}

		if (happenedInBin) {
			channelsWithDataInBin[channelNumber].add(key);
		}
	}

	@Override
	public void discard() {
		for (@NonNull TIntLongMap map : channelDataSum) {
			map.clear();
		}
		for (@NonNull TIntLongMap map : channelDataCount) {
			map.clear();
		}
		for (@NonNull TIntSet set : channelsWithDataInBin) {
			set.clear();
		}
	}

	@Override
	protected void writeData(@NonNull IZoomLevelBinDataWriter binDataWriter,
			@NonNull IZoomLevelLimitsTracker limitsTracker, int ticksRemaining) throws IOException {
		final long binIndex = binDataWriter.getCurrentIndex();
		long systemWideAggregateSum = 0L;
		long systemWideAggregateCount = 0L;

		for (int channelNumber = 0; channelNumber < channelDataSum.length; ++channelNumber) {
			long perChannelAggregateSum = 0L;
			long perChannelAggregateCount = 0L;
			
			final @NonNull TIntLongMap sourceSum = channelDataSum[channelNumber];
			if (!sourceSum.isEmpty()) {
				final @NonNull TIntLongMap sourceCount = channelDataCount[channelNumber];

				for (TIntLongIterator it = sourceSum.iterator(); it.hasNext();) {
					it.advance();
					int key = it.key();
					final long sum = it.value();
					final long count = sourceCount.get(key);
					// Integer division truncates: sum 65 over count 3 gives 21. The zero guard
					// applies when the count map has no entry for the key, where get returns 0.
					final long average = (count != 0L)?(sum / count):0L;
					@Nullable Integer utid = IUniqueIds.mapIntToNullableUtid(key);

					binDataWriter.writeData(channelNumber, utid, average);
					
					// Channel and system averages are weighted by sample count, not averaged over
					// per-key averages: key A with sum 30, count 3 and key B with sum 20, count 1
					// give 50 / 4 = 12, not 15.
					perChannelAggregateSum += sum;
					perChannelAggregateCount += count;
					
					systemWideAggregateSum += sum;
					systemWideAggregateCount += count;
				}

				sourceSum.clear();
				sourceCount.clear();
			} else {
				// Nothing happened, so just write a value of zero without any utid
				binDataWriter.writeData(channelNumber, null, 0L);
			}
			// Cleared for every channel, empty ones included, so in-bin marks never carry into the
			// next bin.
			channelsWithDataInBin[channelNumber].clear();

			// An empty channel reports an average of 0.
			final long perChannelAggregateAverage = (perChannelAggregateCount != 0L)?(perChannelAggregateSum / perChannelAggregateCount):0L;
			limitsTracker.updatePerChannelLimits(binIndex, channelNumber, BinningDataMode.AVERAGE, perChannelAggregateAverage);
		}

		final long systemWideAggregateAverage = (systemWideAggregateCount != 0L)?(systemWideAggregateSum / systemWideAggregateCount):0L;
		limitsTracker.updateAggregateLimits(binIndex, BinningDataMode.AVERAGE, systemWideAggregateAverage);


		binDataWriter.next();
	}
}
