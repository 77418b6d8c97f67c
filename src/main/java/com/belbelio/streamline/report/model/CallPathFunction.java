/*
 * Accumulates, for one function, the self counter values of every call path handed to addTimeFrom,
 * keeping a sum per event and data point, the list of contributing paths, and a running maximum
 * per event. Source, function and disassembly queries are forwarded to the wrapped function, while
 * totals are read from the root call path. The maximum array comes from the caller and is written
 * in place, so whoever passed it in sees the updates.
 */
package com.belbelio.streamline.report.model;

import com.belbelio.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

public final class CallPathFunction implements ICallPathFunction
{
    /**
     * Indexed [eventId][dataPointIndex]; row i has numberOfDataPointIndexesByEventId[i] slots, all
     * starting at zero.
     */
    private final long[][] cumulativeSelfValues;
    private final @NonNull ICallPath rootCallPath;
    private final @NonNull IFunction function;
    private final int[] numberOfDataPointIndexesByEventId;
    private final long[] maximumSelfValues;
    private final @NonNull List<@NonNull ICallPath> mCallPaths = new ArrayList<>();
    private boolean hasValues;

    public CallPathFunction(@NonNull ICallPath rootCallPath, @NonNull IFunction function, int[] numberOfDataPointIndexesByEventId, long[] maximumSelfValues)
    {
        super();
        // Both arrays are indexed by event id, so their lengths must agree; a mismatch throws
        // IllegalArgumentException before any field is set.
        if (maximumSelfValues.length != numberOfDataPointIndexesByEventId.length)
        {
            throw new IllegalArgumentException();
        }
        this.rootCallPath = rootCallPath;
        this.function = function;
        this.numberOfDataPointIndexesByEventId = numberOfDataPointIndexesByEventId;
        this.cumulativeSelfValues = ArrayUtils.create(long[][]::new, numberOfDataPointIndexesByEventId.length, i -> new long[numberOfDataPointIndexesByEventId[i]]);
        this.maximumSelfValues = maximumSelfValues;
    }

    public void addTimeFrom(@NonNull ICallPath path)
    {
        // Adds the path's self value at every event and data point to the running sums, e.g. two
        // paths with self values 3 and 5 for event 0, data point 0 give a sum of 8; adding the
        // same path twice counts it twice.
        mCallPaths.add(path);
        for (int eventId = 0; eventId < numberOfDataPointIndexesByEventId.length; eventId++)
        {
            final int numDataPointIndexes = numberOfDataPointIndexesByEventId[eventId];
            for (int dataPointIndex = 0; dataPointIndex < numDataPointIndexes; dataPointIndex++)
            {
                cumulativeSelfValues[eventId][dataPointIndex] += path.getCounters().getSelfCounterValue(eventId, dataPointIndex);
                // The maximum is taken over the accumulated sums rather than single path values,
                // so after the example above maximumSelfValues[0] is at least 8.
                maximumSelfValues[eventId] = Math.max(maximumSelfValues[eventId], cumulativeSelfValues[eventId][dataPointIndex]);
                // The flag is only ever set here, never cleared by later additions.
                hasValues |= 0 != cumulativeSelfValues[eventId][dataPointIndex];
            }
        }
    }

    @Override
    public void extractCallChainLinks(Collection<ICallPath> collector)
    {
        collector.addAll(mCallPaths);
    }

    @Override
    public void extractDisassemblyLines(BitSet collector)
    {
        function.extractDisassemblyLines(collector);
    }

    @Override
    public void extractFunctions(Collection<IFunction> collector)
    {
        collector.add(function);
    }

    @Override
    public void extractSourceFiles(Collection<ISourceFile> collector)
    {
        function.extractSourceFiles(collector);
    }

    @Override
    public void extractBasicSourceReferences(Collection<IBasicSourceReference> collector)
    {
        function.extractBasicSourceReferences(collector);
    }

    @Override
    public void extractSourceLineReferences(Collection<ISourceLineReference> collector)
    {
        function.extractSourceLineReferences(collector);
    }

    /**
     * Counts every addTimeFrom call, duplicates included.
     */
    @Override
    public int getInstanceCount()
    {
        return mCallPaths.size();
    }

    @Override
    public @NonNull IFunction getFunction()
    {
        return function;
    }

    /**
     * Read from the root call path, not from this function's accumulated self values.
     */
    @Override
    public long getCallPathTotalCounterValue(int eventId, int dataPointIndex)
    {
        return rootCallPath.getCounters().getTotalCounterValue(eventId, dataPointIndex);
    }

    @Override
    public long getCounterValue(int eventId, int dataPointIndex)
    {
        return cumulativeSelfValues[eventId][dataPointIndex];
    }

    @Override
    public long getMaxValue(int eventId)
    {
        return maximumSelfValues[eventId];
    }

    @Override
    public @NonNull List<@NonNull ICallPath> getCallPaths()
    {
        // Read-only view backed by the live list, so later addTimeFrom calls show through it.
        return Collections.unmodifiableList(mCallPaths);
    }

    @Override
    public boolean hasAnyValues()
    {
        return hasValues;
    }

}
