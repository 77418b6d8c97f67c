/*
 * Serves as the top-level entry to instruction-counter data, exposing the named counter sources,
 * the shared instructions file, the image and source locator, all functions, and the largest sizes
 * used to lay out results. The recompute methods return Callables instead of doing the work, so
 * the caller picks the thread. Each one takes a cancellation predicate and a progress monitor
 * factory. The model is AutoCloseable and should be closed when done.
 */
package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.IImagesAndSourcesLocator;
import com.belbelio.streamline.report.model.IInstructionsFile;
import com.belbelio.streamline.report.model.SamplesData;

import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface IInstructionCounterModel extends AutoCloseable {

	public @NonNull List<@NonNull IInstructionCounterSource> getInstructionCounterSources();

	public default @Nullable String getDefaultSource() {
		// The first source in the list is the default; with no sources the result is null.
		if (getInstructionCounterSources().size() > 0) {
			return getInstructionCounterSources().get(0).getName();
		}
		return null;
	}

	public @NonNull IInstructionsFile getInstructionsFile();

	public @NonNull String getLargestCallPathName();

	public @NonNull String getLargestFunctionName();

	public int getLargestFunctionCallPathCount();

	public boolean shouldShowProcesses();

	public @NonNull Iterable<@NonNull IFunction> getFunctions();

	public @NonNull IImagesAndSourcesLocator getImagesFile();

	public int getLargestFunctionSize();

	public int getMaxLine();

	public int getMaxColumn();

	/**
	 * The Callable recomputes counters for the time range from startTime to endTime, limited by
	 * the user, kernel and hyper flags and optionally to the selected processes.
	 */
	public @NonNull Callable<Void> createRecomputeSelectedCounterRange(@NonNull CancellationPredicate cancellationMonitor,
			@NonNull IProgressMonitorFactory monitorFactory, long startTime, long endTime, boolean user, boolean kernel,
			boolean hyper, boolean selectedProcesses);

	public double getMaxStack();

	public @NonNull Callable<@NonNull List<@NonNull SamplesData>> createRecomputeCSMSamplesData(
			@NonNull CancellationPredicate cancellationMonitor, @NonNull IProgressMonitorFactory monitorFactory,
			long start, long end, boolean onlyCountCallPathSamplesOnce, boolean user, boolean kernel, boolean hyper);
}
