/*
 * Maps sparse call path and function IDs onto dense zero-based indexes by subtracting each range's
 * minimum, and keeps, for each call path index, its function index and parent index. The
 * constructor builds a FunctionView for every function. create then registers call paths one at a
 * time, parents before children, and marks their functions active. Counter values for each event
 * and data point arrive through setValues, which is passed to accumulators as a callback, and
 * every getter reads them by index. Per-event maximum self values are computed lazily, cached, and
 * cleared whenever setValues stores new values.
 */
package com.belbelio.streamline.report.model.icounters.callpathsandfunctions;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPathCounterSet;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionView;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctions;
import com.belbelio.utils.ArrayUtils;
import com.belbelio.utils.NullChecking;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Provides access to the different kinds of counter values associated with {@link ICallPath} and {@link IFunction}
 * instances.
 *
 */
public final class CallPathAndFunctionCounterViews implements ICallPathAndFunctionCounterViews {
    // Value of 'minCallPathId': Lowest call path ID
    private final int minCallPathId;
    /**
     * Length of the ID range (max minus min plus one), not the number of IDs. For IDs 5, 7 and 9
     * it is 5, and indexes 1 and 3 stay clear in callPathIndexValid.
     */
    private final int numCallPathIds;

    /**
     * Function IDs use the same dense scheme: the index is the ID minus minFunctionId, and
     * numFunctionIds covers the whole range including gaps.
     */
    private final int minFunctionId;
    private final int numFunctionIds;

    /**
     * Both arrays are indexed by call path index and hold -1 for no function or no parent, and
     * also for IDs in the range that were never registered.
     */
    private final int @NonNull [] callPathIndexToFunctionIndex;
    private final int @NonNull [] callPathIndexToParentIndex;
    /**
     * Bits are set by create for each registered call path index and by createFunctionView for
     * each function index. Getters reject indexes whose bit is clear.
     */
    private final @NonNull BitSet callPathIndexValid;
    private final @NonNull BitSet functionIndexValid;
    /**
     * Function indexes reached by at least one call path through create. The function getters
     * return 0 for all other functions without reading stored values.
     */
    private final @NonNull BitSet functionIndexAssociatedWithCallPath;

    /**
     * Outer array, indexed by event ID
     * <p>
     * Inner array, indexed by data point index
     * <p>
     * If the 'CallPathAndFunctionIncidentCounterValues' is null, then no data has been read
     **/
    private final @Nullable CallPathAndFunctionIncidentCounterValues @NonNull [] @NonNull [] valuesByDataPointIndex;

    /**
     * Lookups by IFunction and by raw function ID. Both hold every function from the functions
     * file, while activeFunctionViews holds only those tied to a call path.
     */
    private @NonNull final Map<@NonNull IFunction, @NonNull FunctionView> functionMap;
    /**
     * Trove map with -1 as its no-entry key. Its get returns null for IDs with no view.
     */
    private final @NonNull TIntObjectMap<FunctionView> functionIndexMap = new TIntObjectHashMap<>(10, 0.5f, -1);
    private final @NonNull Set<@NonNull FunctionView> activeFunctionViews;

    /**
     * Cached maximum for each event. A null slot means the maximum is not yet computed or was
     * cleared by setValues. maximumLock serialises recomputation with clearing.
     */
    private final @NonNull AtomicReferenceArray<@Nullable Long> maximumCallPathSelfValue;
    private final @NonNull AtomicReferenceArray<@Nullable Long> maximumFunctionSelfValue;
    private final @NonNull Object maximumLock = new Object();

    public CallPathAndFunctionCounterViews(int @NonNull [] callPathIds,
            @NonNull IInstructionCounterFunctions functionsFile, int @NonNull [] numberOfDataPointIndexesByEventId) {
        assert numberOfDataPointIndexesByEventId.length >= 0;

        // One inner array per event ID, sized by that event's data point count. Every slot starts
        // null, which the getters treat as zero.
        valuesByDataPointIndex = ArrayUtils.create(CallPathAndFunctionIncidentCounterValues[][]::new,
                numberOfDataPointIndexesByEventId.length,
                eventId -> new CallPathAndFunctionIncidentCounterValues[numberOfDataPointIndexesByEventId[eventId]]);

        maximumCallPathSelfValue = new AtomicReferenceArray<>(numberOfDataPointIndexesByEventId.length);
        maximumFunctionSelfValue = new AtomicReferenceArray<>(numberOfDataPointIndexesByEventId.length);

        // With no call paths, every range and table is empty and the function maps stay empty even
        // if functions exist, so a later create with a non-negative ID throws from mapIndex.
        if (callPathIds.length > 0) {
            int minCallPathId = Integer.MAX_VALUE;
            int maxCallPathId = 0;
            for (int id : callPathIds) {
                minCallPathId = Math.min(minCallPathId, id);
                maxCallPathId = Math.max(maxCallPathId, id);
            }
            assert minCallPathId <= maxCallPathId;
            this.minCallPathId = minCallPathId;
            numCallPathIds = (maxCallPathId - minCallPathId) + 1;

            // The function range must be set before any FunctionView is made, because
            // createFunctionView maps IDs through minFunctionId and numFunctionIds.
            if (functionsFile.size() > 0) {
                int minFunctionId = Integer.MAX_VALUE;
                int maxFunctionId = 0;
                for (IFunction function : functionsFile) {
                    final int id = function.getFunctionId();
                    minFunctionId = Math.min(minFunctionId, id);
                    maxFunctionId = Math.max(maxFunctionId, id);
                }
                assert minFunctionId <= maxFunctionId;
                this.minFunctionId = minFunctionId;
                numFunctionIds = (maxFunctionId - minFunctionId) + 1;
            }
            else {
                this.minFunctionId = 0;
                numFunctionIds = 0;
            }

            functionIndexAssociatedWithCallPath = new BitSet(numFunctionIds);
            functionIndexValid = new BitSet(numFunctionIds);
            callPathIndexValid = new BitSet(numCallPathIds);
            callPathIndexToFunctionIndex = new int[numCallPathIds];
            callPathIndexToParentIndex = new int[numCallPathIds];
            // Filled with -1 so that unregistered indexes read as having no function and no
            // parent.
            Arrays.fill(callPathIndexToFunctionIndex, -1);
            Arrays.fill(callPathIndexToParentIndex, -1);

            // createFunctionView marks each function index valid. Collectors.toMap throws
            // IllegalStateException if two views hold equal IFunction keys.
            final @NonNull List<@NonNull FunctionView> functionViews = functionsFile.stream()
                    .map(this::createFunctionView).collect(Collectors.toList());
            functionMap = functionViews.stream()
                    .collect(Collectors.toMap(FunctionView::getFunction, Function.identity()));
            functionViews
                    .forEach(f -> functionIndexMap.put(f.getFunction().getFunctionId(), f));
            activeFunctionViews = new HashSet<>();
        }
        else {
            this.minCallPathId = 0;
            numCallPathIds = 0;
            this.minFunctionId = 0;
            numFunctionIds = 0;
            functionIndexAssociatedWithCallPath = new BitSet(0);
            functionIndexValid = new BitSet(0);
            callPathIndexValid = new BitSet(0);
            callPathIndexToFunctionIndex = new int[0];
            callPathIndexToParentIndex = new int[0];
            activeFunctionViews = Collections.emptySet();
            functionMap = Collections.emptyMap();
        }
    }

    /**
     * Returns the largest number of associated call paths among the active function views, or 0 if
     * there are none. Along the way, each active function is added to its source file.
     */
    @Override
    public int calculateLargestFunctionCallChainCount() {
        int largestFunctionCallChainCount = 0;
        for (IInstructionCounterFunctionView functionView : activeFunctionViews) {
            final @NonNull IFunction function = functionView.getFunction();
            function.getSourceFile().add(function);
            final int intSize = functionView.getAssociatedCallPaths().size();
            if (largestFunctionCallChainCount < intSize) {
                largestFunctionCallChainCount = intSize;
            }
        }

        return largestFunctionCallChainCount;
    }

    /**
     * Registers one call path: its ID, its parent's ID and its function ID are turned into indexes
     * (-1 when absent), recorded, and the call path is tied to its function view. The assertions
     * require each call path to be registered once and its parent to be registered first. Returns
     * counters bound to the call path index.
     */
    @Override
    public @NonNull IInstructionCounterCallPathCounterSet create(@NonNull ICallPath callPath) {
        final int id = callPath.getID();
        final @Nullable ICallPath parentCallPath = callPath.getParentCallChainLink();

        final @Nullable IFunction function = callPath.getFunction();

        final int index = mapIndex(id);
        final int parentIndex = parentCallPath != null ? mapIndex(parentCallPath.getID()) : -1;
        final int functionIndex = function != null ? mapFunctionId(function.getFunctionId()) : -1;

        assert index != parentIndex;

        assert !callPathIndexValid.get(index);
        assert functionIndex < 0 || functionIndexValid.get(functionIndex);
        assert parentIndex < 0 || callPathIndexValid.get(parentIndex);

        callPathIndexValid.set(index);
        callPathIndexToFunctionIndex[index] = functionIndex;
        callPathIndexToParentIndex[index] = parentIndex;

        if (function != null) {
            assert functionIndex >= 0;
            // The function must be one of those given to the constructor, otherwise no view is
            // found.
            final @NonNull FunctionView functionView = NullChecking.neverNull(functionMap.get(function));
            functionView.associateCallPath(callPath);
            activeFunctionViews.add(functionView);
            functionIndexAssociatedWithCallPath.set(functionIndex);
        }

        return new CallPathCounters(this, index);
    }

    /**
     * Hands the accumulator the two range sizes, the ID-to-index and index-to-function/parent
     * mappings, and setValues as the callback that stores a values object into this instance.
     */
    @Override
    public @NonNull CallPathAndFunctionIncidentCounterAccumulator createAccumulator(int eventId,
            int dataPointIndex) {
        return new CallPathAndFunctionIncidentCounterAccumulator(eventId, dataPointIndex, numCallPathIds,
                numFunctionIds, this::mapIndex, this::mapIndexToFunctionIndex, this::mapIndexToParentIndex,
                this::setValues);
    }

    /**
     * Throws IllegalArgumentException, rather than returning null, for a function that was not in
     * the functions file.
     */
    @Override
    public @NonNull IInstructionCounterFunctionView forFunction(@NonNull IFunction function) {
        final @Nullable FunctionView result = functionMap.get(function);
        if (result == null) {
            throw new IllegalArgumentException();
        }

        return result;
    }

    /**
     * Rejects indexes outside the range or never registered by create. A slot with no values yet
     * yields 0.
     */
    @Override
    public long getCallPathCumulativeValue(int eventId, int dataPointIndex, final int index) {
        if (index < 0 || index >= numCallPathIds || !callPathIndexValid.get(index)) {
            throw new IllegalArgumentException();
        }

        final @Nullable CallPathAndFunctionIncidentCounterValues values = valuesByDataPointIndex[eventId][dataPointIndex];
        if (values == null) {
            return 0;
        }

        return values.callPathCumulativeCount[index];
    }

    @Override
    public long getCallPathSelfValue(int eventId, int dataPointIndex, final int index) {
        if (index < 0 || index >= numCallPathIds || !callPathIndexValid.get(index)) {
            throw new IllegalArgumentException();
        }

        final @Nullable CallPathAndFunctionIncidentCounterValues values = valuesByDataPointIndex[eventId][dataPointIndex];
        if (values == null) {
            return 0;
        }

        return values.callPathSelfCount[index];
    }

    /**
     * The checks run in order: an invalid index throws, a function with no call path yields 0, and
     * then a missing values slot yields 0.
     */
    @Override
    public long getFunctionCumulativeValue(int eventId, int dataPointIndex, int index) {
        if (index < 0 || index >= numFunctionIds || !functionIndexValid.get(index)) {
            throw new IllegalArgumentException();
        }

        if (!functionIndexAssociatedWithCallPath.get(index)) {
            return 0;
        }

        final @Nullable CallPathAndFunctionIncidentCounterValues values = valuesByDataPointIndex[eventId][dataPointIndex];
        if (values == null) {
            return 0;
        }

        return values.functionCumulativeCount[index];
    }

    @Override
    public long getFunctionSelfValue(int eventId, int dataPointIndex, int index) {
        if (index < 0 || index >= numFunctionIds || !functionIndexValid.get(index)) {
            throw new IllegalArgumentException();
        }

        if (!functionIndexAssociatedWithCallPath.get(index)) {
            return 0;
        }

        final @Nullable CallPathAndFunctionIncidentCounterValues values = valuesByDataPointIndex[eventId][dataPointIndex];
        if (values == null) {
            return 0;
        }

        return values.functionSelfCount[index];
    }

    /**
     * Looks up by raw function ID, not by index, and returns null for unknown IDs.
     */
    @Override
    public @Nullable IInstructionCounterFunctionView getFunctionViewById(int id) {
        return functionIndexMap.get(id);
    }

    /**
     * Maximum over all data points of the event, cached until setValues changes that event.
     */
    @Override
    public long getMaximumCallPathSelfValue(int eventId) {
        return getMaximumValue(eventId, maximumCallPathSelfValue, x -> x.maximumCallPathSelfValue);
    }

    @Override
    public long getMaximumFunctionSelfValue(int eventId) {
        return getMaximumValue(eventId, maximumFunctionSelfValue, x -> x.maximumFunctionSelfValue);
    }

    /**
     * Maximum for a single data point, or 0 when nothing has been stored there.
     */
    @Override
    public long getMaximumCallPathSelfValue(int eventId, int dataPointIndex) {
        final @Nullable CallPathAndFunctionIncidentCounterValues values = valuesByDataPointIndex[eventId][dataPointIndex];
        if (values == null) {
            return 0;
        }

        return values.maximumCallPathSelfValue;
    }

    @Override
    public long getMaximumFunctionSelfValue(int eventId, int dataPointIndex) {
        final @Nullable CallPathAndFunctionIncidentCounterValues values = valuesByDataPointIndex[eventId][dataPointIndex];
        if (values == null) {
            return 0;
        }

        return values.maximumFunctionSelfValue;
    }

    @Override
    public long getTotal(int eventId, int dataPointIndex) {
        final @Nullable CallPathAndFunctionIncidentCounterValues values = valuesByDataPointIndex[eventId][dataPointIndex];
        if (values == null) {
            return 0;
        }

        return values.total;
    }

    /**
     * The index is computed directly instead of through mapFunctionId, so negative or out-of-range
     * IDs give false rather than an exception. Returns true as soon as any event and data point
     * has a non-zero function self count.
     */
    @Override
    public boolean hasFunctionAnyData(@NonNull IFunction function) {
        final int id = function.getFunctionId();
        final int index = id - minFunctionId;
        if (index < 0 || index >= numFunctionIds || !functionIndexValid.get(index)) {
            return false;
        }

        for (@Nullable CallPathAndFunctionIncidentCounterValues @NonNull [] values : valuesByDataPointIndex) {
            for (@Nullable CallPathAndFunctionIncidentCounterValues value : values) {
                if (value != null && value.functionSelfCount[index] != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Iterates, read-only, only the functions tied to a call path by create.
     */
    @Override
    public @NonNull Iterator<@NonNull IInstructionCounterFunctionView> iterator() {
        return Collections.<@NonNull IInstructionCounterFunctionView>unmodifiableSet(activeFunctionViews).iterator();
    }

    @Override
    public int size() {
        return activeFunctionViews.size();
    }

    /**
     * The slot is written first, then both cached maxima for the event are cleared. Clearing waits
     * for any maximum being computed, so a maximum built from older values is cleared afterwards
     * and the next read recomputes it.
     */
    protected void setValues(int eventId, int dataPointIndex,
            final @NonNull CallPathAndFunctionIncidentCounterValues values) {
        valuesByDataPointIndex[eventId][dataPointIndex] = values;
        synchronized (maximumLock) {
            maximumCallPathSelfValue.set(eventId, null);
            maximumFunctionSelfValue.set(eventId, null);
        }
    }

    /**
     * Runs during construction, after the function range is set. It marks the function's index
     * valid and binds the view's counters to that index.
     */
    private @NonNull FunctionView createFunctionView(@NonNull IFunction function) {
        final int id = function.getFunctionId();
        final int index = mapFunctionId(id);
        assert !functionIndexValid.get(index);
        functionIndexValid.set(index);
        return new FunctionView(function, this, index);
    }

    /**
     * Returns the cached maximum when present. Otherwise it scans every data point of the event,
     * skipping empty slots. The running maximum starts at 0, so stored maxima of -3 and -1 give 0.
     */
    private long getMaximumValue(int eventId,
            final @NonNull AtomicReferenceArray<@Nullable Long> maximumValues,
            final @NonNull ToLongFunction<@NonNull CallPathAndFunctionIncidentCounterValues> maxGetter) {
        while (true) {
            final @Nullable Long result = maximumValues.get(eventId);
            if (result != null) {
                return result;
            }

            synchronized (maximumLock) {
                long max = 0;
                for (CallPathAndFunctionIncidentCounterValues values : valuesByDataPointIndex[eventId]) {
                    if (values != null) {
                        max = Math.max(max, maxGetter.applyAsLong(values));
                    }
                }

                // Only a null slot is replaced. If another thread stored a maximum meanwhile, the
                // loop reads again. setValues clears under the same lock, so it cannot clear the
                // slot while the maximum is being computed.
                if (maximumValues.compareAndSet(eventId, null, max)) {
                    return max;
                }
            }
        }
    }

    /**
     * A negative ID means no function and gives -1. Other IDs must lie in the range: with
     * minFunctionId 10 and numFunctionIds 3, ID 12 gives 2 and ID 13 throws
     * IllegalArgumentException.
     */
    private int mapFunctionId(int id) {
        if (id < 0) {
            return -1;
        }
        final int index = id - minFunctionId;
        if (index < 0 || index >= numFunctionIds) {
            throw new IllegalArgumentException();
        }
        return index;
    }

    /**
     * Same scheme for call path IDs. The -1 returned for a negative ID matches the value create
     * stores for a missing parent.
     */
    private int mapIndex(int id) {
        if (id < 0) {
            return -1;
        }

        final int index = id - minCallPathId;
        if (index < 0 || index >= numCallPathIds) {
            throw new IllegalArgumentException();
        }
        return index;
    }

    /**
     * These two are passed to accumulators. They return -1 for call paths without a function or
     * parent, and for unregistered indexes.
     */
    private int mapIndexToFunctionIndex(int index) {
        return callPathIndexToFunctionIndex[index];
    }

    private int mapIndexToParentIndex(int index) {
        return callPathIndexToParentIndex[index];
    }
}
