/*
 * Read access to a report's functions in index order: by index, by iteration or stream, and by
 * section and address. In FunctionsFile, a function's index is the position of its tag in
 * functions.xml.
 */
package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.IFunction;

import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The functions of a report, by their index in the functions file.
 */
public interface IInstructionCounterFunctions extends Iterable<@NonNull IFunction> {

	int size();

	@NonNull Stream<@NonNull IFunction> stream();

	/** @return the function at {@code index} */
	@NonNull IFunction get(int index);

	/** @return the function of this section whose instructions hold {@code address}, or null */
	@Nullable IFunction getFunctionInSection(long section, long address);
}
