/*
 * Gives a per-function view of instruction-counter results, pairing a function with its counter
 * set and the call paths it appears on. Views sort by their functions. Every extraction except
 * call chain links is forwarded to the function itself. Call chain links come from the view's
 * associated call paths instead of from the function.
 */
package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.IBasicSourceReference;
import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IExtractable;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.ISourceFile;
import com.belbelio.streamline.report.model.ISourceLineReference;
import com.belbelio.streamline.report.model.uids.IUniqueThreadID;

import java.util.BitSet;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

public interface IInstructionCounterFunctionView extends IExtractable, Comparable<IInstructionCounterFunctionView> {

	public @NonNull List<@NonNull ICallPath> getAssociatedCallPaths();

	public @NonNull IFunction getFunction();

	public @NonNull IInstructionCounterFunctionCounterSet getCounterSet();

	@Override
	public default int compareTo(IInstructionCounterFunctionView o) {
		// Two views of the same function compare as 0 whatever their counter sets hold.
		return getFunction().compareTo(o.getFunction());
	}

	@Override
	public default void extractCallChainLinks(Collection<ICallPath> out) {
		// Uses the view's own associated paths, so only paths tied to this view are added, not
		// those the function would collect.
		out.addAll(getAssociatedCallPaths());
	}

	@Override
	public default void extractDisassemblyLines(BitSet out) {
		getFunction().extractDisassemblyLines(out);
	}

	@Override
	public default void extractFunctions(Collection<IFunction> out) {
		getFunction().extractFunctions(out);
	}

	@Override
	public default void extractSourceFiles(Collection<ISourceFile> out) {
		getFunction().extractSourceFiles(out);
	}

	@Override
	public default void extractBasicSourceReferences(Collection<IBasicSourceReference> out) {
		getFunction().extractBasicSourceReferences(out);
	}

	@Override
	public default void extractSourceLineReferences(Collection<ISourceLineReference> out) {
		getFunction().extractSourceLineReferences(out);
	}

	@Override
	public default void extractUniqueThreadIds(Collection<IUniqueThreadID> out) {
		getFunction().extractUniqueThreadIds(out);
	}

}
