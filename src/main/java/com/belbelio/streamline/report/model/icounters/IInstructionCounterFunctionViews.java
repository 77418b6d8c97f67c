/*
 * Gives per-function counter views, which can be iterated or looked up by function object or by
 * function id. forFunction throws for a function outside the report, while getFunctionViewById may
 * return null.
 */
package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.IFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The functions that have call paths, with their counters.
 */
public interface IInstructionCounterFunctionViews extends Iterable<@NonNull IInstructionCounterFunctionView> {

	int size();

	/** @throws IllegalArgumentException if the function is not one of the report's */
	@NonNull IInstructionCounterFunctionView forFunction(@NonNull IFunction function);

	/**
	 * Takes an id, where forFunction takes the function object.
	 */
	@Nullable IInstructionCounterFunctionView getFunctionViewById(int functionId);

	/** @return the largest number of call paths of one function */
	int calculateLargestFunctionCallChainCount();

	boolean hasFunctionAnyData(@NonNull IFunction function);
}
