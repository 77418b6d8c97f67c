/*
 * Recomputes per-function sample totals for a tick range. call() asks the incident counter data
 * source to load the range, and each load callback folds its call-path counts into one map keyed
 * by function. Call-path IDs are resolved through the call-path table taken from the range
 * properties. The map is created fresh on each call, so repeated runs do not mix totals. The
 * grouped SamplesData are returned as a list sorted by their natural order, and Callable lets the
 * task run on an executor.
 */
package com.belbelio.streamline.report.model.icounters.impl;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.SamplesData;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPaths;
import com.belbelio.streamline.report.model.icounters.io.IIncidentCounterDataSource;
import com.belbelio.utils.NullChecking;

import gnu.trove.iterator.TIntLongIterator;
import gnu.trove.map.TIntLongMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class RecomputeCSMSamples implements Callable<@NonNull List<@NonNull SamplesData>> {

    /**
     * Each entry maps a call-path ID to a count, and IDs the table cannot resolve are skipped.
     * Example: IDs 3 and 7 both resolve to function f with counts 10 and 5, so ID 3 creates
     * SamplesData(path3, 10) and ID 7 then calls add(path7, 5) on that same object.
     */
    private static void addSelection(@NonNull IInstructionCounterCallPaths callPathsFile,
            @NonNull Map<@NonNull IFunction, @NonNull SamplesData> functionMap, @Nullable TIntLongMap samples) {
        // A null map adds nothing, leaving earlier totals untouched.
        if (samples != null) {
            TIntLongIterator i = samples.iterator();
            while (i.hasNext()) {
                // A Trove iterator must be advanced before key() and value() refer to the current
                // entry.
                i.advance();
                int key = i.key();
                long value = i.value();
                @Nullable
                ICallPath callPath = callPathsFile.getCallPathByID(key);
                if (callPath == null) {
                    continue;
                }
                @NonNull
                IFunction function = NullChecking.neverNull(callPath.getFunction());
                SamplesData samplesData = functionMap.get(function);

                if (samplesData != null) {
                    samplesData.add(callPath, value);
                } else {
                    samplesData = new SamplesData(callPath, value);
                    functionMap.put(function, samplesData);
                }
            }
        }
    }

    private final @NonNull IIncidentCounterDataSource dataSouce;
    private final long endTick;
    private final @NonNull RecomputeRangeProperties properties;
    private final long startTick;

    public RecomputeCSMSamples(@NonNull RecomputeRangeProperties properties,
            @NonNull IIncidentCounterDataSource dataSouce, long startTick, long endTick) {
        this.properties = properties;
        this.dataSouce = dataSouce;
        this.startTick = startTick;
        this.endTick = endTick;
    }

    @Override
    public @NonNull List<@NonNull SamplesData> call() throws Exception {
        @NonNull
        Map<@NonNull IFunction, @NonNull SamplesData> functionMap = new HashMap<>();
        @NonNull
        IInstructionCounterCallPaths callPathsFile = properties.getCallPaths();
        // Only the callback's first map is counted and the second is ignored; each callback adds
        // to the same map, so totals accumulate across the whole range.
        dataSouce.loadRange(false, startTick, endTick, (cTime, iTime) -> addSelection(callPathsFile, functionMap, cTime));
        List<@NonNull SamplesData> samples = new ArrayList<>(functionMap.values());
        // Sorting uses SamplesData's own compareTo, since no comparator is given.
        Collections.sort(samples);
        return samples;
    }

}
