package com.belbelio.streamline.report.model;

import com.belbelio.utils.NullChecking;

import gnu.trove.TCollections;
import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TObjectLongHashMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Stores the samples data for a function.
 * <p>
 * This class stores a reference to the function itself, the total number of samples belonging to the function and
 * the partial number of samples for each different call path of that function.
 */
public final class SamplesData implements Comparable<SamplesData> {
    /** The function */
    private final @NonNull IFunction mFunction;
    /** The samples for the function by call path */
    private final @NonNull TObjectLongHashMap<ICallPath> mData;
    /** The total number of samples for the function */
    private long mTotal;

    /**
     * Create data for a function and an initial call path and number of samples.
     *
     * @param callPath a caller of the function
     * @param samples the samples to be associated with the function and call path.
     */
    public SamplesData(@NonNull ICallPath callPath, long samples) {
        // The map must exist before add() runs from this constructor.
        mData = new TObjectLongHashMap<>();
        // The function comes from the first call path. Every later call path must carry this same
        // function object.
        mFunction = NullChecking.neverNull(callPath.getFunction());
        add(callPath, samples);
    }

    /**
     * Add data to this class
     *
     * @param callPath the callPath to be associated with the samples data
     * @param samples the samples to be associated with the samples data
     */
    public void add(@NonNull ICallPath callPath, long samples) {
        // Validate that it is the correct function
        @Nullable
        IFunction function = callPath.getFunction();
        // This is an identity check, run only when assertions are enabled.
        assert function != null && function == mFunction;

        // Add the data
        mData.adjustOrPutValue(callPath, samples, samples);

        // Keep a total
        mTotal += samples;
    }

    @Override
    public int compareTo(@NonNull SamplesData other) {
        // Larger totals sort first. For example, totals of 10 and 7 place the 10 ahead, and equal
        // totals fall back to the function ordering.
        if (mTotal > other.mTotal) {
            return -1;
        }
        else if (mTotal < other.mTotal) {
            return 1;
        }
        return mFunction.compareTo(other.mFunction);
    }

    /**
     * @return an immutable map containing the number of samples for each call path of the function. The keys for this
     *         map are {@link ICallPath} objects while the values are <code>long</code> integers.
     */
    public @NonNull TObjectLongMap<ICallPath> getData() {
        // This is a read-only view, not a copy, so later add() calls show through it.
        return TCollections.unmodifiableMap(mData);
    }

    /**
     * @return the function associated to this samples data
     */
    public @NonNull IFunction getFunction() {
        return mFunction;
    }

    /**
     * @return the total number of samples for the function associated to this samples data
     */
    public long getTotalSamples() {
        return mTotal;
    }
}
