/*
 * Pairs one function with its counter set and with the call paths that resolve to it, which are
 * appended through associateCallPath as call paths are registered.
 */
package com.belbelio.streamline.report.model.icounters.callpathsandfunctions;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionCounterSet;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionView;
import com.belbelio.streamline.report.model.uids.IUniqueThreadID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

public final class FunctionView implements IInstructionCounterFunctionView {

    private final @NonNull IFunction function;
    private final @NonNull IInstructionCounterFunctionCounterSet counters;
    /**
     * Kept in the order associateCallPath is called. getAssociatedCallPaths returns this list
     * itself, not a copy.
     */
    private final @NonNull List<@NonNull ICallPath> associatedCallPaths = new ArrayList<>();

    public FunctionView(final @NonNull IFunction function,
            final @NonNull IInstructionCounterFunctionCounterSource source, final int sourceIndex) {
        this.function = function;
        // The counters read through the source at sourceIndex, the function's dense index.
        counters = new FunctionCounters(source, sourceIndex);
    }

    public void associateCallPath(final @NonNull ICallPath link) {
        associatedCallPaths.add(link);
    }

    @Override
    public @NonNull List<@NonNull ICallPath> getAssociatedCallPaths() {
        return associatedCallPaths;
    }

    @Override
    public @NonNull IInstructionCounterFunctionCounterSet getCounterSet() {
        return counters;
    }

    @Override
    public @NonNull IFunction getFunction() {
        return function;
    }

    @Override
    public void extractUniqueThreadIds(Collection<IUniqueThreadID> collection) {
        // Only the first associated call path is asked for thread IDs. With none, the collection
        // is left unchanged.
        if (associatedCallPaths.size() > 0) {
            associatedCallPaths.get(0).extractUniqueThreadIds(collection);
        }
    }

}
