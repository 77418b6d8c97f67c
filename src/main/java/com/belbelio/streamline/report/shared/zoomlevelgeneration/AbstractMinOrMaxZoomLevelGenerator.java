/*
 * Collects counter values per channel and per utid key for one bin, keeping only the one value
 * that the subclass's pickBest chooses. On writeData it emits every kept value, reports
 * per-channel and system-wide best values to the limits tracker, and clears the bin. channelData
 * holds the kept value per key. channelsWithDataInBin marks which keys have already had a value
 * flagged as inside the bin, and that decides whether a new value replaces the kept one, is
 * ignored or is compared. discard drops everything without writing.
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

public abstract class AbstractMinOrMaxZoomLevelGenerator extends AbstractZoomLevelGenerator {
	private final @NonNull BinningDataMode binningMode;
	private final @NonNull TIntLongMap @NonNull[] channelData;
	private final @NonNull TIntSet @NonNull [] channelsWithDataInBin;

	public AbstractMinOrMaxZoomLevelGenerator(int numberOfTicks, int numberOfChannels, @NonNull BinningDataMode binningMode, @NonNull IZoomLevelBinDataWriter binDataWriter, @NonNull IZoomLevelLimitsTracker limitsTracker) {
		super(numberOfTicks, numberOfChannels, binningMode, binDataWriter, limitsTracker);

		this.binningMode = binningMode;
		this.channelData = ArrayUtils.create(TIntLongMap[]::new, numberOfChannels, () -> new TIntLongHashMap(10, 0.5f, -1, 0L));
		this.channelsWithDataInBin = ArrayUtils.create(TIntSet[]::new, numberOfChannels, () -> new TIntHashSet(10, 0.5f, 0));
	}

	/**
	 * Returns whichever of the two values should be kept; writeData also uses it to fold the kept
	 * values into channel and system-wide results.
	 */
	protected abstract long pickBest(long newValue, long currentMinimum);

	@Override
	public void consumeCounterValue(int channelNumber, @Nullable Integer utid, long newValue, boolean happenedInBin)
			throws IOException {
		final @NonNull TIntLongMap destination = channelData[channelNumber];
		final int key = IUniqueIds.mapNullableUtidToInt(utid);
		
		final boolean alreadyHappenedInBin = channelsWithDataInBin[channelNumber].contains(key);

		// The first in-bin value for a key overwrites anything carried in from values flagged
		// outside the bin.
		if (happenedInBin && (!alreadyHappenedInBin)) {
			destination.put(key, newValue);
		} else if ((!happenedInBin) && alreadyHappenedInBin) {
			// Getting data from the previous bin
		} else {
			// Aggregate using minimum or maximum
			long currentValue = destination.adjustOrPutValue(key, 0L, newValue);
			// This branch covers later in-bin values and also out-of-bin values that arrive before
			// any in-bin one, which are compared among themselves. adjustOrPutValue with an
			// adjustment of 0 returns the stored value unchanged, or stores and returns newValue
			// when the key is absent, so a first value is compared with itself: newValue 7 on an
			// empty key gives pickBest(7, 7) = 7.
			long bestValue = pickBest(newValue, currentValue);
			destination.put(key, bestValue);
		}

		// Marking only after the branch above lets the first in-bin value take the overwrite path.
		if (happenedInBin) {
			channelsWithDataInBin[channelNumber].add(key);
		}
	}

	@Override
	public void discard() {
		for (@NonNull TIntLongMap map : channelData) {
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
		long systemWideAggregate = 0L;
		// The seen flags make the first value seed each aggregate, so pickBest is never compared
		// against the starting 0.
		boolean seenAnyValue = false;
		for (int channelNumber = 0; channelNumber < channelData.length; ++channelNumber) {
			final @NonNull TIntLongMap map = channelData[channelNumber];
			long perChannelAggregate = 0L;
			boolean seenChannelValue = false;	
			
			if (!map.isEmpty()) {
				for (TIntLongIterator it = map.iterator(); it.hasNext();) {
					it.advance();
					int key = it.key();
					long value = it.value();
					@Nullable Integer utid = IUniqueIds.mapIntToNullableUtid(key);
					
					binDataWriter.writeData(channelNumber, utid, value);
					
					// Aggregate per channel and system wide
					if (seenChannelValue) {
						perChannelAggregate = pickBest(perChannelAggregate, value);
					} else {
						seenChannelValue = true;
						perChannelAggregate = value;
					}
					if (seenAnyValue) {
						systemWideAggregate = pickBest(systemWideAggregate, value);
					} else {
						seenAnyValue = true;
						systemWideAggregate = value;
					}
				}
				
				// Clearing both the values and the in-bin marks makes the next bin start with no
				// carried state for this channel.
				map.clear();
				channelsWithDataInBin[channelNumber].clear();
			} else {
				// Nothing happened, so just write a value of zero without any utid
				binDataWriter.writeData(channelNumber, null, 0L);
			}

			// A channel with no data leaves perChannelAggregate at 0, so the tracker receives 0
			// for it.
			limitsTracker.updatePerChannelLimits(binIndex, channelNumber, binningMode, perChannelAggregate);
		}

		// If no channel had any data, systemWideAggregate stays 0.
		limitsTracker.updateAggregateLimits(binIndex, binningMode, systemWideAggregate);

		// Called once, after all channels and limits have been written for the index read at the
		// start.
		binDataWriter.next();
		
	}
}
