package com.belbelio.streamline.report.model.icounters.io.legacyimpl.timeline;

import com.belbelio.streamline.common.utility.io.LittleEndianDataInputStream;
import com.belbelio.streamline.report.model.icounters.io.IIncidentCounterDataSource;
import com.belbelio.utils.collections.Pair;

import gnu.trove.map.TIntLongMap;
import gnu.trove.map.hash.TIntLongHashMap;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.function.BiConsumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Each scale's data file is a pair: the call paths index first, the instructions index second.
 */
public final class IncidentCounterDataSource extends AbstractLadderDataSource<Pair<@NonNull IndexRecompute, @NonNull IndexRecompute>> implements IIncidentCounterDataSource {

	public static @NonNull IIncidentCounterDataSource create(@NonNull File dataPointIndex) throws IOException {

		@NonNull File timelineDir = new File(dataPointIndex, "timeline");
		@NonNull File callpaths = new File(timelineDir, "callpaths");
		@NonNull File instructions = new File(timelineDir, "instructions");
		return new IncidentCounterDataSource(callpaths, instructions);
	}

	private static @Nullable Pair<@NonNull IndexRecompute, @NonNull IndexRecompute> getDataFile(@NonNull File callPathsDirectory,
			@NonNull File instructionsDirectory,
			int scale) throws IOException {
        @NonNull File callPathsDataFile = new File(callPathsDirectory, String.format("data_%d_us.bin", scale));
        @NonNull File instructionsDataFile = new File(instructionsDirectory, String.format("data_%d_us.bin", scale));
        // A scale counts as available only if both directories exist. Otherwise null is returned,
        // and the superclass constructor leaves the scale out.
        if (callPathsDataFile.isDirectory() && instructionsDataFile.isDirectory()) {
            return new Pair<>(new IndexRecompute(callPathsDataFile, IncidentCounterDataSource::loadData, 1024), new IndexRecompute(instructionsDataFile, IncidentCounterDataSource::loadData, 1024));
        }
        return null;
	}

	private static  @Nullable TIntLongMap loadData(byte @NonNull [] data, boolean compressed) throws IOException {
        // Missing keys and values read as -1, and the map uses a load factor of 0.5.
        TIntLongMap result = new TIntLongHashMap(10, 0.5f, -1, -1);
        try (LittleEndianDataInputStream in = new LittleEndianDataInputStream(data, compressed)) {
            while (true) {
                // Only the low 24 bits form the key; the top byte is dropped.
                int key = in.readLEInt() & 0x00ffffff;
                // The marker is expected as the first record, and its block yields null rather
                // than an empty map.
                if (key == 0x00ffffff) {
                    // End-of-data marker
                    assert result.isEmpty();
                    return null;
                }
                long value = in.readLELong();
                // A key that appears more than once has its values summed.
                result.adjustOrPutValue(key, value, value);
            }
        } catch (EOFException ex) {
            return result;
        }
	}

	private IncidentCounterDataSource(@NonNull File callPathsDirectory, @NonNull File instructionsDirectory) throws IOException {
        super(scale -> getDataFile(callPathsDirectory, instructionsDirectory, scale));
    }

    /**
     * Loads the call path blocks and, if wanted, the instruction blocks covering the given tick range
     * and passes each pair to the consumer.
     */
    @Override
    public final void loadRange(boolean wantInstructions,
                                        long startTick, long endTick,
                                        @NonNull BiConsumer<@Nullable TIntLongMap, @Nullable TIntLongMap> consumer) throws InterruptedException {
        // The consumer receives one pair per bin, in increasing tick order.
        walkLadder(startTick, endTick, (ladderIndex, blockIndex) -> {
        	try {
        		@NonNull Pair<@Nullable TIntLongMap, @Nullable TIntLongMap> dataBlockPair = getDataBlockPair(wantInstructions, ladderIndex, blockIndex);
        		consumer.accept(dataBlockPair.first, dataBlockPair.second);
        	} catch (IOException e) {
        		// Blocks that cannot be read are skipped
        	}
        });
    }

    /**
     * Gets the call path data block and, if wanted, the instructions data block at a ladder index
     * and block index.
     * @param wantInstructions true if the instructions block is to be loaded as well
     * @param ladderIndex the index in the ladder
     * @param blockIndex the index of the block within the data file
     * @return the data blocks; the second is null if instructions are not wanted
     */
    private @NonNull Pair<@Nullable TIntLongMap, @Nullable TIntLongMap> getDataBlockPair(boolean wantInstructions, int ladderIndex, long blockIndex) throws IOException {
    	@NonNull Pair<@NonNull IndexRecompute, @NonNull IndexRecompute> dataFilePair = getDataFileByLadderIndex(ladderIndex);
        @Nullable TIntLongMap callPathsData = dataFilePair.first.getDataBlock(blockIndex);
        // The instructions block is read only when asked for, so its I/O is skipped otherwise.
        @Nullable TIntLongMap instructionsData = wantInstructions ? dataFilePair.second.getDataBlock(blockIndex) : null;
        return new Pair<>(callPathsData, instructionsData);
    }
}
