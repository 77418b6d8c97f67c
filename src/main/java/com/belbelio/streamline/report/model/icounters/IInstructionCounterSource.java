/*
 * Describes one named counter source within a model, with getModel linking back to its owner. It
 * provides sample totals, its counters, and four view families: call paths, function views,
 * instruction views and source file views. Each selection-text method turns a stream of selected
 * rows from the matching tab into display text.
 */
package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.ICallPathFunction;

import java.util.Collection;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

public interface IInstructionCounterSource {

	public @NonNull IInstructionCounterModel getModel();

	public long getTotalFunctionSamples();

	public @NonNull Collection<@NonNull IInstructionCounter> getInstructionCounters();

	public double getMaxStack();

	public int getLargestFunctionCallPathCount();

	public @NonNull String getName();

	public @NonNull String getLargestCallPathName();

	/**
	 * Reduces one call path to a collection of per-function entries.
	 */
	public @NonNull Collection<? extends @NonNull ICallPathFunction> summarizeCallPath(@NonNull ICallPath callPath);

	public boolean canFilterStacksDynamically();

	public @NonNull String calculateCallPathTabSelectionText(@NonNull Stream<@NonNull ICallPath> selectedRowStream);

	public @NonNull String calculateFunctionTabSelectionText(@NonNull Stream<@NonNull IInstructionCounterFunctionView> selectedRowStream);

	public @NonNull String calculateCodeTabSelectionText(
			@NonNull Stream<@NonNull IInstructionCounterSourcefileView> collectToLinkedList);

	public @NonNull IInstructionCounterCallPaths getCallPaths();

	public @NonNull IInstructionCounterFunctionViews getFunctionViews();

	public @NonNull IInstructionCounterInstructionViews getInstructionViews();

	public @NonNull IInstructionCounterSourcefileViews getSourcefileViews();
}
