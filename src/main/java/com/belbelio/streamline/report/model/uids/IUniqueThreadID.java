/*
 * Marks a unique id as a thread id; extracting thread ids from one yields just itself.
 */
package com.belbelio.streamline.report.model.uids;

import java.util.Collection;

/**
 * The unique id of a thread, as the database writers and the call paths know it.
 */
public interface IUniqueThreadID extends IUniqueID {

	/** A thread id extracts itself. */
	@Override
	default void extractUniqueThreadIds(Collection<IUniqueThreadID> sink) {
		sink.add(this);
	}
}
