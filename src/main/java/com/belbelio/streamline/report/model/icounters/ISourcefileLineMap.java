/*
 * Maps source lines to entries by index, each entry naming a function and whether its line is
 * inlined there. indexOf gives -1 for a line with no entry, and getFunction(int) gives null for a
 * negative index, so the result of indexOf can be passed to it without a check.
 */
package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.ISourceFile;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The source lines of the report, each with its function and whether it is inlined there.
 */
public interface ISourcefileLineMap {

	/**
	 * Receives an entry's index and its function's id.
	 */
	@FunctionalInterface
	interface IFunctionIndexConsumer {
		void accept(int index, int functionId);
	}

	void forEachIndexGetFunctionIndex(@NonNull IFunctionIndexConsumer consumer);

	/** @return the function of entry {@code index}, or null when index is negative */
	@Nullable IFunction getFunction(int index);

	@Nullable IFunction getFunction(@NonNull ISourceFile sourceFile, int line);

	/** @return the entry of the file's line, or -1 */
	int indexOf(@NonNull ISourceFile sourceFile, int line);

	boolean isInlined(@NonNull ISourceFile sourceFile, int line);

	int size();
}
