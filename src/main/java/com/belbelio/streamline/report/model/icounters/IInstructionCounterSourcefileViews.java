package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.ISourceFile;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The source lines with their counters.
 */
public interface IInstructionCounterSourcefileViews {

	/**
	 * @return a view for each of the lines fromLine .. fromLine + lineCount - 1, null where a line
	 *         has no instructions; null when the file has none
	 */
	@Nullable IInstructionCounterSourcefileView @Nullable [] getSourceLineView(@NonNull ISourceFile file, int fromLine,
			int lineCount);
}
