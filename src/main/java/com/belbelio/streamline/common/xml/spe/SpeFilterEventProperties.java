/*
 * Adds the filter-word bit position to the shared SPE event properties and bases equality, hashing
 * and the text form on it.
 */
package com.belbelio.streamline.common.xml.spe;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/** An event that SPE can filter samples on, by its bit in the event filter; events with the same bit are equal. */
public final class SpeFilterEventProperties extends AbstractSpeEventProperties {
	private final int bitPosition;

	public SpeFilterEventProperties(@NonNull String name, int bitPosition, @NonNull String description,
			@NonNull Set<@NonNull ValidOpType> validOpTypes) {
		super(name, description, validOpTypes);
		this.bitPosition = bitPosition;
	}

	/** The bit of this event in the event filter word */
	public int getBitPosition() {
		return bitPosition;
	}

	@Override
	public boolean equals(Object obj) {
		// The name is ignored, so two events with the same bit are equal.
		return (obj instanceof SpeFilterEventProperties o) && o.bitPosition == bitPosition;
	}

	@Override
	public int hashCode() {
		return bitPosition;
	}

	@Override
	public String toString() {
		// Example: name X at bit 5 gives X@5.
		return getName() + "@" + bitPosition;
	}
}
