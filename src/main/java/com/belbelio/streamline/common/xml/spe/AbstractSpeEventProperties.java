/*
 * Base for the SPE event types, holding what both share; the subclasses define equality by their
 * own bit, so these fields never take part in it.
 */
package com.belbelio.streamline.common.xml.spe;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/** What SPE filter events and packet events share: a name, a description and the op types they apply to. */
public abstract class AbstractSpeEventProperties {
	/**
	 * An operation type an event applies to: a class, and a sub-class byte that matches when
	 * {@code (subclass & mask) == test}.
	 */
	public static record ValidOpType(@NonNull SpeOperationTypeClass clazz, byte test, byte mask) {
	}

	private final @NonNull String name;
	private final @NonNull String description;
	private final @NonNull Set<@NonNull ValidOpType> validOpTypes;

	protected AbstractSpeEventProperties(@NonNull String name, @NonNull String description,
			@NonNull Set<@NonNull ValidOpType> validOpTypes) {
		this.name = name;
		this.description = description;
		// The given set is kept as is, not copied.
		this.validOpTypes = validOpTypes;
	}

	public @NonNull String getName() {
		return name;
	}
}
