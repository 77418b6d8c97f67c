/*
 * An immutable thread entry with a unique id, its virtual machine's unique id and an optional
 * name, each returned as given.
 */
package com.belbelio.streamline.report.model.uids;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A thread of the analysis database, as a call path's UID link names it.
 */
public final class UniqueThread implements IUniqueThreadID {
	private final int uid;
	private final long vmUID;
	/**
	 * Null when the thread has no known name; callers must handle that.
	 */
	private final @Nullable String name;

	/**
	 * @param uid the thread's unique id
	 * @param vmUID the unique id of its virtual machine
	 * @param name its name, or null
	 */
	public UniqueThread(int uid, long vmUID, @Nullable String name) {
		this.uid = uid;
		this.vmUID = vmUID;
		this.name = name;
	}

	@Override
	public int getUID() {
		return uid;
	}

	@Override
	public long getVmUID() {
		return vmUID;
	}

	@Override
	public @Nullable String getName() {
		return name;
	}
}
