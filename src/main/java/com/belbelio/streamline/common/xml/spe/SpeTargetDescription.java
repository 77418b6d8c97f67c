/*
 * Describes one target's SPE and resolves inherited data by walking the parent chain. The parent
 * is looked up by id in the shared allTargets map on every call, not held directly. So a parent
 * may join the map after its child is built, and a parent id missing from the map just ends the
 * chain. The version and the combined event sets come from this walk, while the ForThisOnly
 * getters return read-only views of only this target's stored sets.
 */
package com.belbelio.streamline.common.xml.spe;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The SPE of one kind of target, as an {@code <spe>} element of events.xml describes it. A target
 * may extend another (its parent), whose events it has too.
 */
public final class SpeTargetDescription {
	private final @NonNull String id;
	private final @Nullable String parentId;
	private final @NonNull Set<@NonNull SpePacketEventProperties> packetEvents;
	private final @NonNull Set<@NonNull SpeFilterEventProperties> filterEvents;
	/**
	 * Shared with the other targets, not copied, so lookups see whatever the map holds at call
	 * time.
	 */
	private final @NonNull Map<@NonNull String, @NonNull SpeTargetDescription> allTargets;
	private final boolean availableInTarget;
	private final @Nullable SpeVersion version;

	/**
	 * @param allTargets the map that holds (or will hold) this target's ancestors, by id
	 * @param availableInTarget whether the connected target has this SPE
	 * @param version the SPE version; null to take the parent's
	 */
	public SpeTargetDescription(@NonNull String id, @NonNull String name, @Nullable String parentId,
			@NonNull Set<@NonNull SpePacketEventProperties> packetEvents,
			@NonNull Set<@NonNull SpeFilterEventProperties> filterEvents,
			@NonNull Set<@NonNull SpeCounterProperties> counters,
			@NonNull Set<@NonNull SpeDataSourceProperties> dataSources,
			@NonNull Map<@NonNull String, @NonNull SpeTargetDescription> allTargets, boolean availableInTarget,
			@Nullable SpeVersion version) {
		this.id = id;
		this.parentId = parentId;
		this.packetEvents = packetEvents;
		this.filterEvents = filterEvents;
		this.allTargets = allTargets;
		this.availableInTarget = availableInTarget;
		this.version = version;
	}

	public @NonNull String getId() {
		return id;
	}

	public @Nullable String getParentId() {
		return parentId;
	}

	public boolean isAvailableInTarget() {
		return availableInTarget;
	}

	/** This target's SPE version, else the nearest ancestor's; null when none gives one */
	public @Nullable SpeVersion getVersion() {
		// Example: B has no version and its parent A has 1.2, so B reports 1.2.
		for (SpeTargetDescription t = this; t != null; t = t.getParent()) {
			if (t.version != null) {
				return t.version;
			}
		}
		return null;
	}

	public @NonNull Set<@NonNull SpeFilterEventProperties> getSpeFilterEventsForThisOnly() {
		return Collections.unmodifiableSet(filterEvents);
	}

	public @NonNull Set<@NonNull SpePacketEventProperties> getSpePacketEventsForThisOnly() {
		return Collections.unmodifiableSet(packetEvents);
	}

	/** The filter events of this target and of its ancestors; this target's own come first */
	public @NonNull Set<@NonNull SpeFilterEventProperties> getAllValidSpeFilterEvents() {
		return collect(t -> t.filterEvents);
	}

	/** The packet events of this target and of its ancestors; this target's own come first */
	public @NonNull Set<@NonNull SpePacketEventProperties> getAllSpePacketEvents() {
		return collect(t -> t.packetEvents);
	}

	private <T> @NonNull Set<T> collect(@NonNull Function<SpeTargetDescription, Set<T>> events) {
		// A LinkedHashSet keeps insertion order and drops later duplicates, so an ancestor's event
		// with the same bit as this target's own is left out.
		Set<T> result = new LinkedHashSet<>();
		Set<String> seen = new HashSet<>();
		// Example: for B with parent A, B's events come first, then A's. seen.add returns false
		// for an id already visited, which ends the walk if parent ids lead back to a target
		// already passed.
		for (SpeTargetDescription t = this; t != null && seen.add(t.id); t = t.getParent()) {
			result.addAll(events.apply(t));
		}
		return result;
	}

	private @Nullable SpeTargetDescription getParent() {
		return (parentId != null) ? allTargets.get(parentId) : null;
	}

	@Override
	public String toString() {
		return id;
	}
}
