package com.belbelio.streamline.common.xml.pmus;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.MIDRUtilities;
import com.belbelio.streamline.common.utility.io.StdLog;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.utils.ArrayUtils;
import com.belbelio.utils.IterUtils;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.Pair;
import com.belbelio.utils.text.BasicStringUtils;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ProcessorPmu implements Comparable<ProcessorPmu> {
	public enum ArchitectureProfile {
		/// ARM6 architecture profile
		A6_CLASS("6a", false, false, false, false, false, true),
		/// ARM7 architecture profile
		A7_CLASS("7a", true, true, false, true, true, true),
		/// ARM8 architecture profile
		A8_CLASS("8a", true, true, false, true, true, true),
		/// ARM9 architecture profile
		A9_CLASS("9a", true, true, false, true, true, true),
		/// ARM6 (M) architecture profile
		M6_CLASS("6m", false, false, false, false, false, false),
		/// ARM7 (M) architecture profile
		M7_CLASS("7m", true, false, false, true, false, false),
		/// ARM8 (M) architecture profile
		M8_CLASS("8m", true, false, false, true, false, false),
		/// ARM7 (R) architecture profile
		R7_CLASS("7r", true, true, true, true, true, false),
		/// ARM8 (R) architecture profile
		R8_CLASS("8r", true, true, true, true, true, false),
		/// The architecture profile is unknown.
		UNKNOWN("xx", true, true, true, true, true, true);
		
		/**
		 * Classifies a single core entry from its profile, PMNC name and CPU id,
		 * warning about any mismatches between them.
		 * @param profile The profile attribute of the core entry.
		 * @param id The PMNC name or id of the core entry.
		 * @param cpuId The CPU id to evaluate for.
		 * @return the profile derived from the CPU id if it is recognised, otherwise
		 *         from the profile string, otherwise from the PMNC name, otherwise
		 *         @c UNKNOWN.
		 */
		@SuppressWarnings("boxing")
		public static @NonNull ArchitectureProfile classify(@Nullable String profile, @Nullable String id, int cpuId) {
			// A null profile or id simply removes that source from the comparison and the fallback
			// chain.
			ArchitectureProfile profileProfile = (profile != null) ? classifyProfile(profile) : null;
			ArchitectureProfile pmncProfile = (id != null) ? classifyPmncName(id) : null;

			/// DWT entries with any M profile are not reported as mismatched.
			boolean pmncAndProfileMatch = "DWT".equals(id) && ((profileProfile == M6_CLASS)
			                                               ||  (profileProfile == M7_CLASS)
			                                               ||  (profileProfile == M8_CLASS));

			ArchitectureProfile cpuIdProfile = classifyCPUID(cpuId);

			/// A v9 profile or PMNC name overrides a v8 classification of the CPU id.
			if ((profileProfile == A9_CLASS) && (cpuIdProfile == A8_CLASS)) {
				cpuIdProfile = A9_CLASS;
			}
			if ((pmncProfile == A9_CLASS) && (cpuIdProfile == A8_CLASS)) {
				cpuIdProfile = A9_CLASS;
			}

			if (!pmncAndProfileMatch && (profileProfile != null) && (pmncProfile != null) &&
				(pmncProfile != profileProfile)) {
				StdLog.warn(CommonPlugin.getInstance(), String.format("profile (%s) and pmnc_name (%s) mismatched in pmus.xml: (%s vs %s)",
				                                                                         profile,           id,          profileProfile, pmncProfile));
			}
			if (cpuIdProfile != null) {
				/// The CPU id takes precedence over the other values.
				if ((profileProfile != null) && (cpuIdProfile != profileProfile)) {
					StdLog.warn(CommonPlugin.getInstance(), String.format("CPUID (0x%05x) and profile (%s) mismatched in pmus.xml: (%s vs %s)",
					                                                                                   cpuId,           profile,       cpuIdProfile, profileProfile));
				}
				if (!pmncAndProfileMatch && (pmncProfile != null) && (cpuIdProfile != pmncProfile)) {
					StdLog.warn(CommonPlugin.getInstance(), String.format("CPUID (0x%05x) and pmnc_name (%s) mismatched in pmus.xml: (%s vs %s)",
					                                                                                   cpuId,           id,               cpuIdProfile, pmncProfile));
				}
				return cpuIdProfile;
			}
			/// Without a recognised CPU id, prefer the profile string over the PMNC name.
			if (profileProfile != null) {
				return profileProfile;
			}
			if (pmncProfile != null) {
				return pmncProfile;
			}
			return UNKNOWN;
		}

		/**
		 * Evaluate the passed parameters for each CPU id and return the
		 * common result; if the CPU ids disagree, the result is @c UNKNOWN.
		 * @param cpuIds The CPU IDs to evaluate for, which are presumed
		 *               to be valid for the @p id.
		 * @return the architecture profile, or @c UNKNOWN if it couldn't
		 *         be classified.
		 */
		public static @NonNull ArchitectureProfile classify(@Nullable String profile, @NonNull String id, int @NonNull[] cpuIds) {
			// Each CPU id is classified separately and the results are collected into a set. An
			// empty array gives an empty set and therefore UNKNOWN. Every distinct CPU id may log
			// its own mismatch warnings.
			@NonNull Set<@NonNull ArchitectureProfile> allProfiles =
				Arrays.stream(cpuIds).
				mapToObj(cpuId -> Integer.valueOf(cpuId)).
				map(cpuId -> classify(profile, id, cpuId.intValue())).
				collect(Collectors.toSet());
			if (allProfiles.size() == 1) {
				return IterUtils.getNth(allProfiles, 0);
			}
			return UNKNOWN;
		}
		
		/**
		 * Classifies a CPU id made of the implementer and the primary part number.
		 * @return the architecture profile, or @c null for non-Arm implementers
		 *         and unrecognised part numbers.
		 */
		public static @Nullable ArchitectureProfile classifyCPUID(int cpuId) {
			// The CPU id packs the implementer into bits 19:12 and the primary part number into
			// bits 11:0. For example, 0x41D07 gives implementer 0x41 and part 0xD07. The warnings
			// print it with %05x for this reason.
			int implementer = cpuId >>> 12;
			// Only the Arm implementer code is decoded. Any other implementer yields null, so the
			// caller falls back to the profile string or the PMNC name.
			if (implementer != 0x41) {
				return null;
			}
			int primaryPartNumber = cpuId & 0xFFF;
			/// Part numbers of the form 0xCxx are decoded from their fields below.
			if ((primaryPartNumber & 0xC00) == 0xC00) {
				switch (primaryPartNumber) {
					case 0xC20:
					case 0xC21:
					case 0xC30:
					case 0xC60:
						return M6_CLASS;

					case 0xC23:
					case 0xC24:
					case 0xC27:
					case 0xC33:
						return  M7_CLASS;

					default: {
						/// Bits 9:8 select the architecture version, bits 7:4 the profile.
						int system = (cpuId >>> 8) & 3;
						int profile = (cpuId >>> 4) & 0xF;
						if (system == 0) {
							switch (profile) {
								case 0: // ARM Arch. Profile A
									return  A7_CLASS;
								case 1: // ARM Arch. Profile R
									return  R7_CLASS;
								default:
									// With assertions disabled, an unexpected v7 profile nibble
									// still classifies as M7_CLASS rather than null.
									assert false : "Unexpected v6m or v7m cpuid 0x" + Integer.toHexString(cpuId);
									return  M7_CLASS;
							}
						} else if (system == 1) {
							switch (profile) {
								case 1: // ARM Arch. Profile R
									return  R8_CLASS;
								case 3: // ARM Arch. Profile M
								case 2: // ARM Arch. Profile M
									return  M8_CLASS;
								case 0: // ARM Arch. Profile A
								case 4: // ARM Arch. Profile A
									return  A8_CLASS;
								case 5:
									// With assertions disabled, these v8 nibbles return null, so
									// classification falls back to the profile string or the PMNC
									// name.
									assert false : "Unexpected v8 cpuid 0x" + Integer.toHexString(cpuId);
									return  null;
								case 6:
									return  M8_CLASS;
								case 7:
									assert false : "Unexpected v8 cpuid 0x" + Integer.toHexString(cpuId);
									return  null;
								case 8:
								case 9:
								case 10:
								case 11:
									return  A8_CLASS;
								default:
									assert false : "Unexpected v8 cpuid 0x" + Integer.toHexString(cpuId);
									return  null;
							}
						} else {
							assert false : "Unexpected system " + system + " in cpuid 0x" + Integer.toHexString(cpuId);
							return null;
						}
					}
				}
			} else if (((primaryPartNumber >>> 8) & 0xF) < 0xC) {
				return A6_CLASS;
			} else {
				return null;
			}
		}

		/**
		 * Evaluate the passed PMNC name by its prefix.
		 * @param pmncName The PMNC name of the core entry.
		 * @return the architecture profile, or @c null if it couldn't
		 *         be classified.
		 */
		private static @Nullable ArchitectureProfile classifyPmncName(@NonNull String pmncName) {
			if (pmncName.startsWith("ARMv7R_")) {
				return R7_CLASS;
			} else if (pmncName.startsWith("ARMv8R_")) {
				return R8_CLASS;
			} else if (pmncName.startsWith("ARM_") || pmncName.startsWith("ARMv6_")) {
				return A6_CLASS;
			} else if (pmncName.startsWith("ARMv7_")) {
				return A7_CLASS;
			} else if (pmncName.startsWith("ARMv8_")) {
				return A8_CLASS;
			} else if (pmncName.startsWith("ARMv9_")) {
				return A9_CLASS;
			} else if (pmncName.startsWith("ARMv8M_")) {
				return M8_CLASS;
			} else if (pmncName.startsWith("ARMv7M_") || pmncName.equals("DWT")) {
				return M7_CLASS;
			} else {
				return null;
			}
		}

		/**
		 * Evaluate the passed string and return the enumerated value.
		 * Unrecognized strings return null, rather than @c UNKNOWN.
		 * @param profile The profile attribute string of the core entry.
		 * @return the architecture profile, or @c null if it couldn't
		 *         be recognized.
		 */
		private static @Nullable ArchitectureProfile classifyProfile(@NonNull String profile) {
			for (ArchitectureProfile profileEnum : ArchitectureProfile.values()) {
				// UNKNOWN is skipped so that the placeholder string "xx" in pmus.xml is never
				// accepted as a real profile.
				if ((profileEnum != UNKNOWN) && profileEnum.profileString.equals(profile)) {
					return profileEnum;
				}
			}
			return null;
		}
		private ArchitectureProfile(@NonNull String profileString,
		                            boolean validForBareMetal,
		                            boolean validForBareMetalInMemory,
		                            boolean validForBareMetalETM,
		                            boolean validForBareMetalITM,
		                            boolean validForBareMetalSTM,
		                            boolean validForASTF) {
			assert validForBareMetal ==
			       (validForBareMetalInMemory
			    ||  validForBareMetalETM
			    ||  validForBareMetalITM
			    ||  validForBareMetalSTM)
			    ||  validForASTF;
			this.profileString = profileString;
			this.validForBareMetal = validForBareMetal;
			this.validForBareMetalInMemory = validForBareMetalInMemory;
			this.validForBareMetalETM = validForBareMetalETM;
			this.validForBareMetalITM = validForBareMetalITM;
			this.validForBareMetalSTM = validForBareMetalSTM;
			this.validForASTF = validForASTF;
		}

		public boolean isMProfile() {
			return (ArchitectureProfile.M6_CLASS == this || ArchitectureProfile.M7_CLASS == this || ArchitectureProfile.M8_CLASS == this);
		}

		public boolean isV8() {
			return ((ArchitectureProfile.A8_CLASS == this) || (ArchitectureProfile.R8_CLASS == this) || (ArchitectureProfile.M8_CLASS == this));
		}

		public boolean isValidForBareMetal() {
			return validForBareMetal;
		}

		public boolean isValidForBareMetalETMStream() {
			return validForBareMetalETM;
		}

		public boolean isValidForBareMetalInMemoryBuffer() {
			return validForBareMetalInMemory;
		}

		public boolean isValidForBareMetalITMStream() {
			return validForBareMetalITM;
		}

		public boolean isValidForBareMetalSTMStream() {
			return validForBareMetalSTM;
		}

		public boolean isValidForASTF() {
			return validForASTF;
		}

		private final boolean validForBareMetal;

		private final boolean validForBareMetalInMemory;

		private final boolean validForBareMetalETM;

		private final boolean validForBareMetalITM;

		private final boolean validForBareMetalSTM;

		private final boolean validForASTF;

		/// The value of the profile attribute in pmus.xml.
		private final @NonNull String profileString;
	}


	private final static String TAG_PMUS = "pmus";

	private final static String TAG_PMU = "pmu";
	private final static String ATTRIBUTE_PMNC_NAME = "pmnc_name";
	private final static String ATTRIBUTE_ID = "id";
	private final static String ATTRIBUTE_COUNTER_SET = "counter_set";
	private final static String ATTRIBUTE_CPUID = "cpuid";
	private final static String TAG_CPUID = "cpuid";
	private final static String ATTRIBUTE_PMNC_COUNTERS = "pmnc_counters";
	private final static String ATTRIBUTE_CORE_NAME = "core_name";
	private final static String ATTRIBUTE_PROFILE = "profile";

	private final static String TAG_UNCORE_PMU = "uncore_pmu";
	private final static String TAG_SMMU_PMU = "smmuv3";

	private final static String ATTRIBUTE_VERSION = "version";

	public static @NonNull Pair<@NonNull Map<@NonNull Integer, @NonNull ProcessorPmu>, @NonNull Map<@NonNull String, @NonNull String>> loadPMUXml(@NonNull InputStream inputStream,
			@NonNull Map<@NonNull String, @NonNull Map<@NonNull Integer, @NonNull ProcessorPmuEventDescription>> events) throws IOException {
		return loadPMUXml(inputStream, (String counterSet) -> {
			// Counter set keys are matched in lower case. With assertions disabled, a missing set
			// yields an empty event map instead of failing.
			Map<Integer, ProcessorPmuEventDescription> pmuEvents = events.get(counterSet.toLowerCase());
			if (pmuEvents == null) {
				assert false : "Missing counter set: " + counterSet;
				// Use empty map
				pmuEvents = NullChecking.neverNull(Collections.emptyMap());
			}
			return pmuEvents;
		});
	}

	private static @NonNull Pair<@NonNull Map<@NonNull Integer, @NonNull ProcessorPmu>, @NonNull Map<@NonNull String, @NonNull String>> loadPMUXml(@NonNull InputStream inputStream,
			@NonNull Function<@NonNull String, @NonNull Map<@NonNull Integer, @NonNull ProcessorPmuEventDescription>> computePmuEvents) throws IOException, AssertionError {
		HashMap<Integer, ProcessorPmu> resultCpu = new HashMap<>();
		HashMap<String, String> resultUncore = new HashMap<>();

		try (XMLParser xml = new XMLParser(inputStream)) {
			String tag;
			while ((tag = xml.nextTag()) != null) {
				if (TAG_PMUS.equals(tag)) {
					String marker = xml.getMarker();
					// The version defaults to 1 when absent. Any version other than 1 or 2 rejects
					// the whole stream.
					int version = xml.getIntegerAttribute(ATTRIBUTE_VERSION, 1);
					if ((version < 1) || (version > 2)) {
						throw new IOException("Invalid pmus.xml version");
					}

					while ((tag = xml.nextTag(marker)) != null) {
						if (TAG_PMU.equals(tag)) {
							String xmlMarker = xml.getMarker();
							String pmncName;
							String pmncNameForHash;
							// Version 1 names the counter set with pmnc_name. Version 2 uses id,
							// plus an optional counter_set that defaults to the id.
							if (version == 1) {
								pmncName = xml.getAttribute(ATTRIBUTE_PMNC_NAME);
								pmncNameForHash = pmncName;
							} else {
								String counterset = xml.getAttribute(ATTRIBUTE_COUNTER_SET);
								pmncName = xml.getAttribute(ATTRIBUTE_ID);
								pmncNameForHash = (counterset == null) ? pmncName : counterset;
							}
							// Trove's no-entry value is 0 here. A cpuid of 0 is therefore never
							// stored, which is why both the attribute and the child tags check for
							// 0.
							TIntSet cpuIds = new TIntHashSet(10, 0.5f, 0);
							int cpuId = xml.getIntegerAttribute(ATTRIBUTE_CPUID);
							int numberOfCounters = xml.getIntegerAttribute(ATTRIBUTE_PMNC_COUNTERS);
							String coreName = xml.getAttribute(ATTRIBUTE_CORE_NAME);
							String profile = xml.getAttribute(ATTRIBUTE_PROFILE);

							if (cpuId != 0) {
								cpuIds.add(cpuId);
							}
							while ((tag = xml.nextTag(xmlMarker)) != null) {
								if (TAG_CPUID.equals(tag)) {
									cpuId = xml.getIntegerAttribute(ATTRIBUTE_ID);
									if (cpuId != 0) {
										cpuIds.add(cpuId);
									}
								} else {
									xml.skip();
								}
							}

							// An entry lacking a name, a core name or any non-zero cpuid is
							// skipped. The assert only fires when assertions are enabled.
							if ((pmncName == null) || (pmncNameForHash == null) || (coreName == null) || cpuIds.isEmpty()) {
								assert false;
								continue;
							}
							// Events are looked up by the counter set, not the id, so several PMU
							// ids can share one set.
							@NonNull ProcessorPmu pmu = new ProcessorPmu(pmncName, pmncNameForHash, coreName, NullChecking.neverNull(cpuIds.toArray()), numberOfCounters, computePmuEvents.apply(pmncNameForHash), profile);
							for (int e : pmu.getCpuids()) {
								// This is thrown even with assertions disabled. A cpuid must
								// belong to exactly one PMU across the whole file, and a partial
								// map is never returned.
								if (resultCpu.containsKey(e)) {
									throw new AssertionError("Duplicate PMU with cpuid: " + e);
								}
								resultCpu.put(e, pmu);
							}
						} else if (TAG_UNCORE_PMU.equals(tag) || TAG_SMMU_PMU.equals(tag)) {
							String name;
							if (version == 1) {
								name = xml.getAttribute(ATTRIBUTE_PMNC_NAME);
							} else {
								name = xml.getAttribute(ATTRIBUTE_ID);
							}
							String coreName = xml.getAttribute(ATTRIBUTE_CORE_NAME);
							// A later uncore or SMMU entry with the same name replaces the earlier
							// core name.
							resultUncore.put(NullChecking.neverNull(name), NullChecking.neverNull(coreName));
						} else {
							xml.skip();
						}
					}
				} else {
					xml.skip();
				}
			}
		}
		
		return new Pair<>(resultCpu, resultUncore);
	}

	public static @NonNull Pair<@NonNull Map<@NonNull Integer, @NonNull ProcessorPmu>, @NonNull Map<@NonNull String, @NonNull String>> loadPMUXml(@NonNull InputStream inputStream)
			throws IOException {
		// This overload parses only the PMU structure, and every PMU gets an empty event map.
		return loadPMUXml(inputStream, (String counterSet) -> NullChecking.neverNull(Collections.emptyMap()));
	}

	/**
	 * Maps a CPU id to its architecture profile, falling back to the loaded
	 * PMU definitions when the CPU id itself isn't recognised.
	 */
	public static @NonNull ArchitectureProfile mapCpuIDToArchitectureProfile(int cpuId) {
		@Nullable ArchitectureProfile result = ArchitectureProfile.classifyCPUID(cpuId);
		if (result != null) {
			return result;
		} else {
			// This fallback covers CPU ids that classifyCPUID returns null for, such as other
			// implementers, using the profile of the loaded PMU definition.
			@Nullable ProcessorPmu pmu = EventsAndPmusXml.getPmuByCPUID(cpuId);
			if (pmu != null) {
				return pmu.getProfile();
			} else {
				return ArchitectureProfile.UNKNOWN;
			}

		}
	}

	private final @NonNull String id;
	private final @NonNull String counterSet;
	private final @NonNull String coreName;
	private final int @NonNull [] cpuIds;
	private final int numberOfEventCounters;
	private final @NonNull Map<Integer, ProcessorPmuEventDescription> events;
	private final @NonNull ArchitectureProfile profile;

	public ProcessorPmu(@NonNull String id, @NonNull String counterSet, @NonNull String coreName, int @NonNull [] cpuIds, int numberOfEventCounters,
			@NonNull Map<Integer, ProcessorPmuEventDescription> events, @NonNull ArchitectureProfile profile) {
		// The caller's array is sorted in place and kept, not copied. compareTo relies on
		// cpuIds[0] being the lowest id, and equals relies on the order for Arrays.equals.
		Arrays.sort(cpuIds);
		assert cpuIds.length > 0;
		this.id = id;
		this.counterSet = counterSet;
		this.coreName = coreName;
		this.cpuIds = cpuIds;
		this.numberOfEventCounters = numberOfEventCounters;
		this.events = events;
		this.profile = profile;
	}

	protected ProcessorPmu(@NonNull String id, @NonNull String counterSet, @NonNull String coreName, int @NonNull [] cpuIds, int numberOfEventCounters,
			@NonNull Map<Integer, ProcessorPmuEventDescription> events, @Nullable String profile) {
		// The profile is derived once from all CPU ids. Entries whose ids disagree become UNKNOWN.
		this(id, counterSet, coreName, cpuIds, numberOfEventCounters, events, ArchitectureProfile.classify(profile, id, cpuIds));
	}

	@Override
	public int compareTo(ProcessorPmu o) {
		int result;
		// Order of keys: implementer rank, implementer names, profile in enum declaration order,
		// Cortex/Neoverse number, core name, lowest cpuid, and finally id.
		int thisImpSortOrder = implementorSortOrder();
		int thatImpSortOrder = o.implementorSortOrder();
		result = Integer.compare(thisImpSortOrder, thatImpSortOrder);
		if (result != 0) return result;

		{
			String thisImplementer = getImplementor();
			String thatImplementer = o.getImplementor();
			result = thisImplementer.compareTo(thatImplementer);
			if (result != 0) return result;
		}

		result = this.profile.compareTo(o.profile);
		if (result != 0) return result;

		Integer thisCortexNumber = getCortexOrNeoverseNumber();
		Integer thatCortexNumber = o.getCortexOrNeoverseNumber();
		result = NullChecking.compareToNullable(thisCortexNumber, thatCortexNumber, true);
		if (result != 0) return result;

		result = coreName.compareTo(o.coreName);
		if (result != 0) return result;

		// NOTE: Lowest value first
		result = Integer.compare(cpuIds[0], o.cpuIds[0]);
		if (result != 0) return result;

		return id.compareTo(o.id);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ProcessorPmu) {
			ProcessorPmu that = (ProcessorPmu) obj;
			// Profile and counter count are not compared. hashCode uses only the id, which stays
			// consistent because equal objects always have equal ids.
			return Arrays.equals(cpuIds, that.cpuIds) && coreName.equals(that.coreName) && id.equals(that.id) &&
					counterSet.equals(that.counterSet) && events.equals(that.events);
		} else {
			return false;
		}
	}

	public @NonNull String getConstantName(boolean isDuplicate, int cpuId) {
		// The cpuid must be one of this PMU's ids.
		assert ArrayUtils.indexOf(cpuIds, cpuId) >= 0;
		
		final String baseName = String.format("BARMAN_PROCESSOR_CPUID_%s", BasicStringUtils.makeIdentifier(coreName));
		// Only duplicates get a suffix, in upper-case hex. For example, cpuid 0x41d03 appends
		// "_41D03".
		if (isDuplicate) {
			return String.format("%s_%s", baseName, Integer.toHexString(cpuId)).toUpperCase();
		} else {
			return baseName.toUpperCase();
		}
	}

	/**
	 * A short name of the processor.
	 */
	public @NonNull String getCoreName() {
		return coreName;
	}

	@NonNull
	public String getCounterSet() {
		return counterSet;
	}

	public int @NonNull [] getCpuids() {
		return cpuIds;
	}

	public @NonNull Map<Integer, ProcessorPmuEventDescription> getEvents() {
		return events;
	}

	public @NonNull String getId() {
		return id;
	}

	/**
	 * The distinct, sorted implementer names of the cpuids, comma separated.
	 */
	public @NonNull String getImplementor() {
		return Arrays.stream(cpuIds)
		             .map(cpuId -> MIDRUtilities.getImplementerFromCpuid(cpuId))
		             .mapToObj(i -> {
		             	@Nullable String n = MIDRUtilities.getImplementerName(i);
		             	// For an Integer, %h prints its hash code in hex, which is the value
		             	// itself. For example, implementer 0x12 prints "Unknown (0x12)".
		             	return (n != null) ? n : String.format("Unknown (0x%h)", i);
		             })
		             .distinct()
		             .sorted()
		             .collect(Collectors.joining(", ", "", ""));
	}

	public int getNumberOfEventCounters() {
		return numberOfEventCounters;
	}

	public @NonNull ArchitectureProfile getProfile() {
		return profile;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}

	private @Nullable Integer getCortexOrNeoverseNumber() {
		// The name needs an upper-case letter after the prefix and a number after that.
		// "Cortex-A53" gives 53 and "Neoverse-N1" gives 1. A non-numeric tail such as
		// "Cortex-A53AE" falls through, and the method ends with null.
		if ((coreName.length() > 8) && coreName.startsWith("Cortex-") && (coreName.charAt(7) >= 'A') && (coreName.charAt(7) <= 'Z')) {
			try {
				return Integer.valueOf(coreName.substring(8));
			} catch (NumberFormatException e) {
			}
		}

		if ((coreName.length() > 10) && coreName.startsWith("Neoverse-") && (coreName.charAt(9) >= 'A') && (coreName.charAt(9) <= 'Z')) {
			try {
				return Integer.valueOf(coreName.substring(10));
			} catch (NumberFormatException e) {
			}
		}

		return null;
	}

	/**
	 * Sort rank by implementer: 0 if all cpuids are Arm, 1 if any is
	 * Arm China and the rest are Arm, 2 if any other implementer is present.
	 */
	private int implementorSortOrder() {
		boolean hasArmChina = false;
		for (int cpuId : cpuIds) {
			if (MIDRUtilities.getImplementerFromCpuid(cpuId) != MIDRUtilities.Implementer.ARM.id) {
				if (MIDRUtilities.getImplementerFromCpuid(cpuId) != MIDRUtilities.Implementer.ARM_CHINA.id) {
					return 2;
				}
				hasArmChina = true;
			}
		}
		
		return hasArmChina ? 1 : 0;
	}

}
