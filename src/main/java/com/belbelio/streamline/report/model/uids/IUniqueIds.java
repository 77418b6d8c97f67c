package com.belbelio.streamline.report.model.uids;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The threads of a capture, by unique id.
 */
@FunctionalInterface
public interface IUniqueIds {

	/** @return the thread with this unique id, or null if there is none */
	@Nullable UniqueThread getUniqueThread(int uid);
}
