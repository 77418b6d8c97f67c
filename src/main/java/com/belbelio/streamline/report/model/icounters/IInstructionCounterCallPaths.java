/*
 * Gives access to a forest of call paths: its roots, lookup by id, and the name of the largest
 * path.
 */
package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface IInstructionCounterCallPaths {

	public @NonNull List<@NonNull ICallPath> getRootCallPaths();

	public @Nullable ICallPath getCallPathByID(int id);

	public @NonNull String getLargestCallPathName();

	public default @NonNull Collection<@NonNull ICallPath> getCallPathsByFunction(@NonNull IFunction function) {
		@NonNull
		Queue<@NonNull ICallPath> queue = new LinkedList<>(getRootCallPaths());
		@NonNull
		List<@NonNull ICallPath> resultSet = new ArrayList<>();
		// Breadth-first walk from the roots through getChildren, so matches come back in level
		// order; nodes with no function are skipped, matching uses equals, and empty roots give an
		// empty list.
		while (!queue.isEmpty()) {
			ICallPath poll = queue.poll();
			assert poll != null;
			IFunction node = poll.getFunction();
			if (node != null && node.equals(function)) {
				resultSet.add(poll);
			}
			queue.addAll(poll.getChildren());
		}
		return resultSet;
	}

}
