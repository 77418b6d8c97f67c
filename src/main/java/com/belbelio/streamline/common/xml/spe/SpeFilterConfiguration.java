/*
 * Collects the SPE choices of one session for one target: filter events in the order added, the
 * operation types, a minimum latency and whether the event filter is inverted. The defaults are no
 * events, no op types, latency 0 and no inversion. The target supplies the id and, through its
 * ancestor chain, the version that decides whether inversion is available.
 */
package com.belbelio.streamline.common.xml.spe;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/** The SPE settings of a capture session: which samples of a target's SPE to keep. */
public final class SpeFilterConfiguration {
	/** The kinds of operation that samples can be filtered to */
	public enum OpType {
		/** Loads */
		Load,
		/** Stores */
		Store,
		/** Branches */
		Branch
	}

	/** The largest minimum latency: the latency filter field is 12 bits */
	public static final int MAX_MIN_LATENCY = 0xFFF;

	private final @NonNull SpeTargetDescription target;
	private final @NonNull Set<@NonNull SpeFilterEventProperties> events = new LinkedHashSet<>();
	private @NonNull Set<@NonNull OpType> opTypes = EnumSet.noneOf(OpType.class);
	private int minLatency;
	private boolean invertEventFilter;

	public SpeFilterConfiguration(@NonNull SpeTargetDescription target) {
		this.target = target;
	}

	/** The id of the target whose SPE this configures */
	public @NonNull String getId() {
		return target.getId();
	}

	/** Keeps only samples with this event (or without it, when the filter is inverted) */
	public void addEvent(@NonNull SpeFilterEventProperties event) {
		// Events are equal by bit position, so adding a second event whose bit is already present
		// leaves the first one in place.
		events.add(event);
	}

	public @NonNull Collection<@NonNull SpeFilterEventProperties> getEvents() {
		// A read-only view of the live set, so it also shows events added later.
		return Collections.unmodifiableSet(events);
	}

	/** @throws IllegalArgumentException when not in 0..{@link #MAX_MIN_LATENCY} */
	public void setMinLatency(int minLatency) {
		// Example: 4095 (0xFFF) is accepted, while 4096 or -1 throw and leave the old value.
		if (minLatency < 0 || minLatency > MAX_MIN_LATENCY) {
			throw new IllegalArgumentException("SPE minimum latency must be 0.." + MAX_MIN_LATENCY + ", was "
					+ minLatency);
		}
		this.minLatency = minLatency;
	}

	public int getMinLatency() {
		return minLatency;
	}

	public void setIsInvertEventFilter(boolean invert) {
		this.invertEventFilter = invert;
	}

	public boolean getIsInvertEventFilter() {
		return invertEventFilter;
	}

	public void setOpType(@NonNull Set<@NonNull OpType> opTypes) {
		// Keeps the caller's set itself, not a copy; getOpType hands back that same set.
		this.opTypes = opTypes;
	}

	public @NonNull Set<@NonNull OpType> getOpType() {
		return opTypes;
	}

	/** Whether the target's SPE is version 1.2 or later, which can invert the event filter */
	public boolean getSupportsSpev1p2() {
		SpeVersion version = target.getVersion();
		// A null version counts as unsupported; 1.1 compares lower and gives false, while 1.2 or
		// 2.0 give true.
		return version != null && version.compareTo(SpeVersion.V1P2) >= 0;
	}
}
