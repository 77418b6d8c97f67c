/*
 * Exposes one source line with its counters and the counters of its whole function. LineDetails
 * gives the instructions the line maps to. The counters can also be split per function when
 * instructions from several functions share the line.
 */
package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.ISourceFile;
import com.belbelio.utils.collections.Pair;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One source line with its counters.
 */
public interface IInstructionCounterSourcefileView {

	/**
	 * The instructions of one source line. The function indexes are row indexes of function rows
	 * of the instructions table.
	 */
	public static final class LineDetails {
		public final int lineNo;
		/**
		 * Row indexes of the line's instructions in the instructions table.
		 */
		public final int @NonNull [] instructionIndexes;
		/** The function of each instruction */
		public final int @NonNull [] functionIndexes;
		public final boolean @NonNull [] isInlines;
		/** The one function of the line's not inlined instructions, or -1 */
		public final int originalFunctionIndex;
		/** The functions of {@link #functionIndexes}, each once, sorted */
		public final int @NonNull [] distinctFunctionIndexes;

		/**
		 * The arrays are stored as given and not copied, so later changes the caller makes to them
		 * show through.
		 */
		public LineDetails(int lineNo, int @NonNull [] instructionIndexes, int @NonNull [] functionIndexes,
				boolean @NonNull [] isInlines, int originalFunctionIndex) {
			this.lineNo = lineNo;
			this.instructionIndexes = instructionIndexes;
			this.functionIndexes = functionIndexes;
			this.isInlines = isInlines;
			this.originalFunctionIndex = originalFunctionIndex;
			// Computed once here from the function indexes. For example, function indexes {7, 3,
			// 7} give {3, 7}.
			this.distinctFunctionIndexes = Arrays.stream(functionIndexes).distinct().sorted().toArray();
		}
	}

	@NonNull IInstructionCounterSourceLineCounterSet getCounters();

	/** @return the counters of the whole function that the line belongs to */
	@NonNull IInstructionCounterSourceLineCounterSet getCumulativeFunctionView();

	@NonNull LineDetails getLineDetails();

	/** @return per function of the line, the counters of its instructions on the line */
	@Nullable Pair<@NonNull IFunction, @NonNull IInstructionCounterSourceLineCounterSet> @Nullable []
		getPerFunctionCounters();

	@NonNull ISourceFile getSourceFile();
}
