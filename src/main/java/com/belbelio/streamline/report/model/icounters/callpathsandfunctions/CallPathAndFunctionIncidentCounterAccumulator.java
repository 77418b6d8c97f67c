/*
 * Collects own counts per call path for one event and data point. On close it derives the
 * cumulative call path counts, the per function self and cumulative counts, the two maxima and the
 * total, and passes them to the consumer given at construction. The three IntUnaryOperators
 * describe the call path tree by index, so no call path objects are needed here. Nothing reaches
 * the consumer until close runs.
 */
package com.belbelio.streamline.report.model.icounters.callpathsandfunctions;

import java.util.function.IntUnaryOperator;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Adds up the counts of call paths by id; when closed, works out the cumulative and per function
 * values and hands them on.
 */
public final class CallPathAndFunctionIncidentCounterAccumulator implements AutoCloseable {
    /**
     * Receives the values of one event and data point.
     */
    @FunctionalInterface
    public interface IValuesConsumer {
        void accept(int eventId, int dataPointIndex, @NonNull CallPathAndFunctionIncidentCounterValues values);
    }

    private final int eventId;
    private final int dataPointIndex;
    private final int numFunctionIds;
    private final @NonNull IntUnaryOperator idToIndex;
    private final @NonNull IntUnaryOperator indexToFunctionIndex;
    private final @NonNull IntUnaryOperator indexToParentIndex;
    private final @NonNull IValuesConsumer setValues;
    /**
     * Own count per call path index, with length numCallPathIds; on close this same array becomes
     * callPathSelfCount.
     */
    private final long @NonNull [] self;

    /**
     * @param idToIndex maps a call path id to its index (-1 for none)
     * @param indexToFunctionIndex maps a call path index to its function's index (-1 for none)
     * @param indexToParentIndex maps a call path index to its parent's index (-1 for a root)
     */
    public CallPathAndFunctionIncidentCounterAccumulator(int eventId, int dataPointIndex, int numCallPathIds,
            int numFunctionIds, @NonNull IntUnaryOperator idToIndex, @NonNull IntUnaryOperator indexToFunctionIndex,
            @NonNull IntUnaryOperator indexToParentIndex, @NonNull IValuesConsumer setValues) {
        this.eventId = eventId;
        this.dataPointIndex = dataPointIndex;
        this.numFunctionIds = numFunctionIds;
        this.idToIndex = idToIndex;
        this.indexToFunctionIndex = indexToFunctionIndex;
        this.indexToParentIndex = indexToParentIndex;
        this.setValues = setValues;
        this.self = new long[numCallPathIds];
    }

    /** Adds {@code value} to the call path's own count. */
    public void addSelection(int callPathId, long value) {
        // The id is turned into an index first. An id mapped to -1, or an index at or past
        // numCallPathIds, throws ArrayIndexOutOfBoundsException.
        self[idToIndex.applyAsInt(callPathId)] += value;
    }

    /**
     * A call path's count adds to it and all above it. A function's cumulative count takes each
     * call path of it once, leaving out those below another call path of the same function, so that
     * recursion is not counted twice.
     */
    @Override
    public void close() {
        final long[] cumulative = new long[self.length];
        final long[] functionSelf = new long[numFunctionIds];
        final long[] functionCumulative = new long[numFunctionIds];
        long total = 0;
        long maxCallPathSelf = 0;
        for (int index = 0; index < self.length; index++) {
            final long value = self[index];
            total += value;
            maxCallPathSelf = Math.max(maxCallPathSelf, value);
            // Adds the value to this call path and to each ancestor up to the root (parent -1); a
            // zero value skips the walk. With A above B above C and own counts 1, 2 and 4,
            // cumulative becomes C 4, B 6 and A 7.
            for (int i = index; value != 0 && i >= 0; i = indexToParentIndex.applyAsInt(i)) {
                cumulative[i] += value;
            }
            final int function = indexToFunctionIndex.applyAsInt(index);
            if (function >= 0) {
                functionSelf[function] += value;
            }
        }
        // A second pass is needed because this one reads finished cumulative values. With A(f)
        // above B(g) above C(f), f takes only A's 7, since C lies below A and is already inside
        // it; adding C as well would give 11.
        for (int index = 0; index < self.length; index++) {
            final int function = indexToFunctionIndex.applyAsInt(index);
            if (function >= 0 && !hasAncestorOfFunction(index, function)) {
                functionCumulative[function] += cumulative[index];
            }
        }
        // The maxima start at 0, so they are never negative.
        long maxFunctionSelf = 0;
        for (long value : functionSelf) {
            maxFunctionSelf = Math.max(maxFunctionSelf, value);
        }
        setValues.accept(eventId, dataPointIndex, new CallPathAndFunctionIncidentCounterValues(self, cumulative,
                functionSelf, functionCumulative, maxCallPathSelf, maxFunctionSelf, total));
    }

    /**
     * The walk starts at the parent, so the call path itself never counts as its own ancestor; the
     * cost grows with its depth.
     */
    private boolean hasAncestorOfFunction(int index, int function) {
        for (int i = indexToParentIndex.applyAsInt(index); i >= 0; i = indexToParentIndex.applyAsInt(i)) {
            if (indexToFunctionIndex.applyAsInt(i) == function) {
                return true;
            }
        }
        return false;
    }
}
