/*
 * Opens an analysis database and builds the whole code profile in the constructor. It loads, in
 * order, the images and source line map, the instruction table, the function list, the call paths
 * and their views, the counts of every event and data point, and the counter titles. The order
 * matters because each reader takes earlier ones as arguments. functions starts empty because the
 * line map and the instruction table receive it before it is loaded. After construction, callers
 * read the public fields or call range, and close releases the instruction table and the code
 * views.
 */
package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.common.utility.io.IProgressTracker;
import com.belbelio.streamline.report.model.FunctionsFile;
import com.belbelio.streamline.report.model.ImagesFile;
import com.belbelio.streamline.report.model.PathSubstitutionsFile;
import com.belbelio.streamline.report.model.RawInstructionsFile;
import com.belbelio.streamline.report.model.SamplesData;
import com.belbelio.streamline.report.model.VariableReplacer;
import com.belbelio.streamline.report.model.icounters.callpathsandfunctions.CallPathAndFunctionCounterViews;
import com.belbelio.streamline.report.model.icounters.callpathsandfunctions.CallPathAndFunctionIncidentCounterAccumulator;
import com.belbelio.streamline.report.model.icounters.callpathsandfunctions.InstructionCounterCallPaths;
import com.belbelio.streamline.report.model.icounters.impl.RecomputeCSMSamples;
import com.belbelio.streamline.report.model.icounters.impl.RecomputeRangeProperties;
import com.belbelio.streamline.report.model.icounters.instructionandsource.InstructionsAndSourcefileLineCounterViews;
import com.belbelio.streamline.report.model.icounters.instructionandsource.SourcefileLineMap;
import com.belbelio.streamline.report.model.icounters.io.legacyimpl.CallPathsFile;
import com.belbelio.streamline.report.model.icounters.io.legacyimpl.metrics.CallPathMetricsLoader;
import com.belbelio.streamline.report.model.icounters.io.legacyimpl.metrics.InstructionsMetricsLoader;
import com.belbelio.streamline.report.model.icounters.io.legacyimpl.timeline.IncidentCounterDataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The code-profiling files of an analysis database, opened in the order their readers need, with
 * the counts of every counter (event) and data point loaded.
 */
public final class CodeProfile implements AutoCloseable {
	/**
	 * A tracker that ignores every call. It is passed to every loader, so construction reports no
	 * progress.
	 */
	private static final @NonNull IProgressTracker NO_PROGRESS = new IProgressTracker() {
		@Override
		public void setSubTaskTitle(String title) {
		}

		@Override
		public void setProgressProvider(@Nullable IProgressProvider provider) {
		}

		@Override
		public void update() {
		}
	};

	public final @NonNull ImagesFile images;
	public final @NonNull FunctionsFile functions = new FunctionsFile();
	public final @NonNull RawInstructionsFile instructions;
	public final @NonNull InstructionCounterCallPaths callPaths;
	public final @NonNull CallPathAndFunctionCounterViews views;
	public final @NonNull InstructionsAndSourcefileLineCounterViews code;
	/** The counters' titles by event, their variables replaced */
	public final @NonNull List<@NonNull String> titles;
	/**
	 * Kept for range, which reopens a data point directory of this database.
	 */
	private final @NonNull File db;

	public CodeProfile(@NonNull File db) throws IOException, InterruptedException {
		this.db = db;
		// functions is still empty here; the line map receives only a reference to its get method.
		images = new ImagesFile(NO_PROGRESS, db, SourcefileLineMap.load(db, functions::get, NO_PROGRESS),
				new PathSubstitutionsFile(db, NO_PROGRESS));
		instructions = new RawInstructionsFile(db, images, functions, NO_PROGRESS);
		// Loaded only after the instruction table exists, because each function is built with a
		// reference to it.
		functions.load(db, images, instructions);
		final CallPathsFile callPathsFile = new CallPathsFile(db);
		callPaths = new InstructionCounterCallPaths(callPathsFile);
		views = callPathsFile.loadInto(callPaths, functions);
		// dataPoints[e] is the number of data points of event e. For example, {2, 1} leads to
		// three loads: (0, 0), (0, 1) and (1, 0).
		final int[] dataPoints = callPathsFile.getNumberOfDataPointIndexesByEventId();
		// The lambda returns its last argument, values, and ignores the old values.
		code = new InstructionsAndSourcefileLineCounterViews(instructions, dataPoints, (e, d, old, values) -> values);
		for (int e = 0; e < dataPoints.length; ++e) {
			for (int d = 0; d < dataPoints[e]; ++d) {
				final File dir = CallPathsFile.dataPointDirectory(db, e, d);
				// Each data point gets its own accumulator, and it is closed once that point's
				// call path counts have been added.
				try (CallPathAndFunctionIncidentCounterAccumulator counts = views.createAccumulator(e, d)) {
					CallPathMetricsLoader.loadCallPathCounts(NO_PROGRESS, dir, counts::addSelection);
				}
				// The instruction counts of the same data point go into code.
				InstructionsMetricsLoader.load(NO_PROGRESS, dir, e, d, code);
			}
		}
		final VariableReplacer variables = new VariableReplacer();
		variables.readXML(db);
		// Titles keep the order of getCounterTitles, with the database's variables replaced.
		// Stream.toList returns an unmodifiable list.
		titles = callPathsFile.getCounterTitles().stream().map(variables::replace).toList();
	}

	/**
	 * @return per function, the samples of the event's data point 0 in the whole milliseconds from
	 *         {@code fromMs} up to {@code toMs}, most first
	 */
	public @NonNull List<@NonNull SamplesData> range(int event, long fromMs, long toMs) throws Exception {
		// Milliseconds are multiplied by 1000 and the end is reduced by 1, so whole milliseconds
		// from fromMs up to but not including toMs are covered. For example, 2 to 5 ms becomes
		// 2000 to 4999. Only data point 0 of the event is read.
		return new RecomputeCSMSamples(new RecomputeRangeProperties(callPaths),
				IncidentCounterDataSource.create(CallPathsFile.dataPointDirectory(db, event, 0)), fromMs * 1000,
				toMs * 1000 - 1).call();
	}

	@Override
	public void close() throws Exception {
		// code is closed first. The try-with-resources then closes instructions, even if
		// code.close throws.
		try (AutoCloseable closeInstructions = instructions) {
			code.close();
		}
	}
}
