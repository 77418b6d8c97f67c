/*
 * Reads call paths using the unique ids and hands each created one to the consumer, returning a
 * result of type U.
 */
package com.belbelio.streamline.report.model.icounters.io.legacyimpl;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.uids.IUniqueIds;

import java.io.IOException;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;

public interface ICallPathsReader<T extends ICallPath, U> {

	U read(@NonNull IUniqueIds uniqueIds, @NonNull Consumer<@NonNull T> callPathCreator) throws IOException, InterruptedException;

}
