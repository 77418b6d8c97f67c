/*
 * A single-method factory, so a lambda or a method reference can supply the counter set of each
 * call path as it is made.
 */
package com.belbelio.streamline.report.model.icounters.callpathsandfunctions;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPathCounterSet;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Makes the counters of a new call path.
 */
@FunctionalInterface
public interface IInstructionCounterCallPathCounterSetFactory {
    @NonNull IInstructionCounterCallPathCounterSet create(@NonNull ICallPath callPath);
}
