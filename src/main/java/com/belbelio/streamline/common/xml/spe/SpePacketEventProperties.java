/*
 * Adds to the shared SPE event properties the packet bit, an optional condition bit with its
 * inversion flag, three display labels, the default view and how a set bit is judged. All values
 * are fixed at construction. Only the bit takes part in equality, hashing and the text form.
 */
package com.belbelio.streamline.common.xml.spe;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An event that SPE records in a sample's events packet, by its bit there; events with the same
 * bit are equal.
 */
public final class SpePacketEventProperties extends AbstractSpeEventProperties {
	/** Which view of the event is shown first */
	public enum ShowByDefault {
		/** The ratio of set to all */
		RATIO,
		/** The samples with the bit set */
		SET,
		/** The samples with the bit clear */
		CLEAR
	}

	/** Whether a set bit is bad, good or neither */
	public enum SetMode {
		/** A set bit is bad news, e.g. a miss */
		NEGATIVE,
		/** A set bit is good news */
		POSITIVE,
		/** Neither */
		NEUTRAL
	}

	private final int bit;
	private final @Nullable Integer conditionBit;
	/**
	 * One label for each of the three ShowByDefault views: ratio, set and clear.
	 */
	private final @NonNull String ratioLabel;
	private final @NonNull String setLabel;
	private final @NonNull String clearLabel;
	private final @NonNull ShowByDefault showByDefault;
	private final boolean conditionInverted;
	private final @NonNull SetMode setMode;

	/**
	 * @param conditionBit the bit that must be set (clear when conditionInverted) for this event to
	 *            count; null when it always counts
	 */
	public SpePacketEventProperties(int bit, @NonNull String name, @NonNull String description,
			@NonNull Set<@NonNull ValidOpType> validOpTypes, @Nullable Integer conditionBit, @NonNull String ratioLabel,
			@NonNull String setLabel, @NonNull String clearLabel, @NonNull ShowByDefault showByDefault,
			boolean conditionInverted, @NonNull SetMode setMode) {
		super(name, description, validOpTypes);
		this.bit = bit;
		this.conditionBit = conditionBit;
		this.ratioLabel = ratioLabel;
		this.setLabel = setLabel;
		this.clearLabel = clearLabel;
		this.showByDefault = showByDefault;
		this.conditionInverted = conditionInverted;
		this.setMode = setMode;
	}

	@Override
	public boolean equals(Object obj) {
		// The condition, labels and modes are ignored, so a hash set keeps one event per bit.
		return (obj instanceof SpePacketEventProperties o) && o.bit == bit;
	}

	@Override
	public int hashCode() {
		return bit;
	}

	@Override
	public String toString() {
		return getName() + "@" + bit;
	}
}
