/*
 * Holds an index, a name and a description, all fixed at construction.
 */
package com.belbelio.streamline.common.xml.spe;

import org.eclipse.jdt.annotation.NonNull;

/** A data source that SPE records for a load, by its index; sources with the same index are equal. */
public final class SpeDataSourceProperties {
	private final int index;
	private final @NonNull String name;
	private final @NonNull String description;

	public SpeDataSourceProperties(int index, @NonNull String name, @NonNull String description) {
		this.index = index;
		this.name = name;
		this.description = description;
	}

	@Override
	public boolean equals(Object obj) {
		// Name and description are ignored, so a hash set keeps one source per index.
		return (obj instanceof SpeDataSourceProperties o) && o.index == index;
	}

	@Override
	public int hashCode() {
		return index;
	}
}
