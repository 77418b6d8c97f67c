package com.belbelio.streamline.report.model.icounters.io.legacyimpl.timeline;

import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.utils.function.IThrowingIntFunction;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Holds one data file per available scale (bin size) and walks a tick range over them.
 * <p>
 * The scales form a ladder that climbs from the finest bin size to the coarsest and then back down
 * again, so that a range is covered by as few, as coarse as possible, aligned bins.
 */
public class AbstractLadderDataSource<T> {

	/**
	 * Initial capacity only; the lists grow if more scales turn out to be available.
	 */
	private static final int LADDER_CAPACITY = (int) Math.log10(Scales.NANOSECONDS_PER_DENSEST_CALLPATH_BIN) * 2 - 1;
    private static final int SCALE_CAPACITY = (int) Math.log10(Scales.NANOSECONDS_PER_DENSEST_CALLPATH_BIN);

    private final @NonNull List<@NonNull T> dataFiles = new ArrayList<>();

    /**
     * Ticks per bin for each ladder step, first rising and then falling.
     */
    private final @NonNull TIntList ladderTicksPerBin = new TIntArrayList(LADDER_CAPACITY);

    /**
     * Index mapping of the above array to the underlying dataFiles.
     */
    private final @NonNull TIntList ladderIndexToScaleIndex = new TIntArrayList(LADDER_CAPACITY);

    /**
     * Ticks per bin of each available scale, ordered by increasing size.
     */
    private final @NonNull TIntList scaleTicksPerBin = new TIntArrayList(SCALE_CAPACITY);

    @FunctionalInterface
    public interface ILadderStepAction {
        void step(int ladderIndex, long positionInLadder);
    }

    protected <E extends Throwable> AbstractLadderDataSource(@NonNull IThrowingIntFunction<@Nullable T, E> dataFileFactory)
    		throws E {
    	// Create the files, and exclude any that are not available.
        int lastValidTimePerBin = 0;
        for (ZoomLevel zoomLevel : Scales.CALLPATH_BINS_PER_SECOND) {
            int ticksPerBin = zoomLevel.getCallPathTicks();
            @Nullable T dataFile = dataFileFactory.apply(ticksPerBin);
            if (dataFile != null) {
                // Each available scale must be strictly coarser than, and a multiple of, the
                // previous available one. walkLadder relies on this: a position aligned to a
                // coarser bin is then aligned to every finer one.
                assert lastValidTimePerBin == 0 || (ticksPerBin > lastValidTimePerBin);
                assert lastValidTimePerBin == 0 || (ticksPerBin % lastValidTimePerBin) == 0;
                lastValidTimePerBin = ticksPerBin;
                dataFiles.add(dataFile);
                scaleTicksPerBin.add(ticksPerBin);
            }
        }

        int scaleCount = scaleTicksPerBin.size();

        // Calculate the ladder size and then populate them
        int indexCount = Math.max(scaleCount * 2 - 1, 0);
        for (int i = 0; i < indexCount; i++) {
            // If we're rising up the ladder, step up; otherwise step down
            if (i < scaleCount) {
                ladderIndexToScaleIndex.add(i);
            } else {
                ladderIndexToScaleIndex.add(indexCount-i-1);
            }
            // Index i was added just above, so this lookup always succeeds.
            ladderTicksPerBin.add(scaleTicksPerBin.get(ladderIndexToScaleIndex.get(i)));
        }
    }

    /**
     * Gets the data file of the scale used at the given ladder index.
     */
    protected final @NonNull T getDataFileByLadderIndex(int ladderIndex) {
        return this.dataFiles.get(this.ladderIndexToScaleIndex.get(ladderIndex));
    }

    /**
     * Walks the ladder over the given tick range, calling the action once for each bin used.
     * <p>
     * While rising, a scale is left as soon as the position is aligned to the next, coarser scale;
     * while falling, each scale covers as much of the rest of the range as fits.
     * @param startTick the start of the range in ticks
     * @param endTick the inclusive end of the range in ticks
     * @param action called with the ladder index and the block index of each bin
     */
    protected final void walkLadder(long startTick, long endTick,
                                  @NonNull ILadderStepAction action) throws InterruptedException {

        @NonNull TIntList ladderTicksPerBin = this.ladderTicksPerBin;
        @NonNull TIntList scaleTicksPerBin = this.scaleTicksPerBin;
        int ladderSize = ladderTicksPerBin.size();
        int scalesSize = scaleTicksPerBin.size();

        // With no available scales there is nothing to walk.
        if (ladderSize == 0) {
            return;
        }

        // Ladder step 0 is always the finest scale.
        int shortestBinDuration = ladderTicksPerBin.get(0);
        // It should be a multiple; round down in case it is not
        assert (startTick % shortestBinDuration) == 0;
        // For example, start 250 with 100 ticks per bin becomes 200.
        startTick = shortestBinDuration * (startTick / shortestBinDuration);

        long start = startTick;
        for (int i = 0; i < ladderSize; i++) {
            int ticksPerBin = ladderTicksPerBin.get(i);
            // Only rising steps below the top have a coarser next step. At the top and while
            // falling this is 0, so those steps never break early and take as many bins as fit.
            int nextTicksPerBin = (i < scalesSize - 1) ? ladderTicksPerBin.get(i + 1) : 0;

            // Each bin must be an integral multiple of the one before.
            assert nextTicksPerBin == 0 || (ticksPerBin < nextTicksPerBin && (nextTicksPerBin % ticksPerBin) == 0);

            // endTick is inclusive, so a bin fits when its last tick, start + ticksPerBin - 1, is
            // at most endTick. With scales 1, 10 and 100, the range 5..249 is covered by 5..9,
            // 10..99, 100..199, 200..249.
            while (start + ticksPerBin <= endTick + 1) {
                // Thread.interrupted clears the flag before the exception is thrown.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                // Aligned to the next, coarser bin: move up the ladder.
                if (nextTicksPerBin != 0 && (start % nextTicksPerBin) == 0) {
                    break;
                }

                // start is always aligned to the current scale, so this division is exact.
                action.step(i, start / ticksPerBin);
                start += ticksPerBin;
            }
        }
    }
}
