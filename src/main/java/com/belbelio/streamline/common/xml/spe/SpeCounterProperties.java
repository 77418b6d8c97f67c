/*
 * Holds the description of one SPE sample counter, with an optional cluster id, as fields fixed at
 * construction.
 */
package com.belbelio.streamline.common.xml.spe;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** A counter that SPE records in a sample (e.g. a latency), by its index; counters with the same index are equal. */
public final class SpeCounterProperties {
	/** What the counter's value is */
	public enum Type {
		/** A plain value */
		ABSOLUTE,
		/** A latency in cycles */
		LATENCY
	}

	private final int index;
	private final @NonNull Type type;
	private final @NonNull String name;
	private final @NonNull String description;
	private final @NonNull String unit;
	private final @Nullable Integer clusterID;

	public SpeCounterProperties(int index, @NonNull Type type, @NonNull String name, @NonNull String description,
			@NonNull String unit, @Nullable Integer clusterID) {
		this.index = index;
		this.type = type;
		this.name = name;
		this.description = description;
		this.unit = unit;
		this.clusterID = clusterID;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the index counts, so two counters with the same index but different names, types or
		// units are equal, and a hash set keeps just the first one added.
		return (obj instanceof SpeCounterProperties o) && o.index == index;
	}

	@Override
	public int hashCode() {
		return index;
	}
}
