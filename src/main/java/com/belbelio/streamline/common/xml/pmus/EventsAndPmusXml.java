package com.belbelio.streamline.common.xml.pmus;

import com.belbelio.streamline.common.utility.CommonResources;
import com.belbelio.streamline.common.xml.counters.Events;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.Pair;

import gnu.trove.TCollections;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class EventsAndPmusXml {
    /**
     * Built-in events.xml (no cluster information)
     */
    public static final @NonNull Events BUILT_IN_EVENTS;

    /**
     * Events descriptions for all PMUs built in to Streamline (needed to create
     * the PMU definitions).
     */
    public static final @NonNull Map<@NonNull String, @NonNull Map<@NonNull Integer, @NonNull ProcessorPmuEventDescription>> BUILT_IN_PMU_EVENTS;

    /** Built-in list of CPUIDs recognized by Streamline */
    public static final @NonNull TIntSet KNOWN_PMU_CPUIDS;

    /** Names of all built in PMUs */
    public static final @NonNull Set<@NonNull String> KNOWN_PMU_IDS;

    /** Counter sets of all built in PMUs */
    public static final @NonNull Set<@NonNull String> KNOWN_PMU_COUNTER_SETS;

    /** Built-in PMU CPUID to PMU map */
    public static final @NonNull Map<@NonNull Integer, @NonNull ProcessorPmu> BUILT_IN_CPUID_TO_PMU;

    /** Built-in PMU ID to uncore name map */
    public static final @NonNull Map<@NonNull String, @NonNull String> BUILT_IN_ID_TO_UNCORE_NAME;

    /** Set of all built in PMUs */
    public static final @NonNull Set<@NonNull ProcessorPmu> BUILT_PMU;

    /** Name of the default events.xml file in the session folder */
    public static final @NonNull String EVENTS_XML = "events.xml";

    /** Name of the default pmus.xml file in the session folder */
    public static final @NonNull String PMUS_XML = "pmus.xml";

    /** PMU ID to counter set name map */
    public static final @NonNull Map<@NonNull String, @NonNull String> BUILTIN_PMU_ID_TO_COUNTER_SET;

    static {
        try (InputStream inputStreamEvents = NullChecking.neverNull(CommonResources.RESOURCES_EVENTS_XML.open())) {
            BUILT_IN_EVENTS = Events.createWithAllEventsWithoutClusterInfo(inputStreamEvents, false);
        } catch (IOException e) {
            e.printStackTrace();
            // Any failure here makes class initialisation fail, so every later use of this class
            // fails too; there is no fallback for the built-in files.
            throw new AssertionError(String.format("Cannot load built-in %s or %s file at startup.", EVENTS_XML, PMUS_XML));
        }

        // Opens a fresh stream because the first parse consumed and closed the previous one; the
        // same resource is read a second time for the per-PMU event descriptions.
        try (InputStream inputStreamEvents = NullChecking.neverNull(CommonResources.RESOURCES_EVENTS_XML.open())) {
            BUILT_IN_PMU_EVENTS = ProcessorPmuEventDescription.loadEventsXml(inputStreamEvents);
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(String.format("Cannot load built-in %s or %s file at startup.", EVENTS_XML, PMUS_XML));
        }

        // Must run after BUILT_IN_PMU_EVENTS is set, since the PMU definitions are built from
        // those event descriptions.
        try (InputStream inputStreamPmus = NullChecking.neverNull(CommonResources.RESOURCES_PMUS_XML.open())) {
            Pair<Map<Integer, ProcessorPmu>, Map<String, String>> result = ProcessorPmu.loadPMUXml(inputStreamPmus,
                    BUILT_IN_PMU_EVENTS);
            BUILT_IN_CPUID_TO_PMU = result.first;
            BUILT_IN_ID_TO_UNCORE_NAME = result.second;
            // Several CPUIDs can map to one PMU, so the values are collected into a set, and every
            // later stream iterates each distinct PMU once.
            BUILT_PMU = new HashSet<>(BUILT_IN_CPUID_TO_PMU.values());
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(String.format("Cannot load built-in %s or %s file at startup.", EVENTS_XML, PMUS_XML));
        }

        KNOWN_PMU_IDS = Collections.unmodifiableSet(BUILT_PMU.stream().map(ProcessorPmu::getId)
                .collect(Collectors.toSet()));
        KNOWN_PMU_COUNTER_SETS = Collections.unmodifiableSet(BUILT_PMU.stream().map(ProcessorPmu::getCounterSet)
                .collect(Collectors.toSet()));
        // Exclude zero CPUIDs and those whose low 20 bits are all set
        @NonNull
        TIntSet cpuids = TCollections.unmodifiableSet(new TIntHashSet(BUILT_PMU.stream()
                .map(ProcessorPmu::getCpuids)
                .flatMapToInt(Arrays::stream)
                .filter(cpuid -> (cpuid != 0) && ((cpuid & 0xFFFFF) != 0xFFFFF))
                .toArray()));
        // For example, 0x1FFFFF is dropped because 0x1FFFFF & 0xFFFFF == 0xFFFFF, while 0x1FFFFE
        // is kept.
        KNOWN_PMU_CPUIDS = cpuids;

        {
            // Ids that differ only in case count as ambiguous. The check runs only when assertions
            // are enabled (-ea); otherwise it has no effect.
            boolean pmusHaveAmbiguousIds = BUILT_PMU.stream().collect(Collectors.groupingBy((pmu) -> pmu.getId().toLowerCase()))
                    .entrySet().stream().anyMatch((entry) -> entry.getValue().size() > 1);
            assert !pmusHaveAmbiguousIds;
        }

        // A duplicate id is tolerated only if both PMUs name the same counter set. With assertions
        // disabled, the first one met wins, in set iteration order.
        BUILTIN_PMU_ID_TO_COUNTER_SET = BUILT_PMU.stream().collect(Collectors.toMap(ProcessorPmu::getId,
                    ProcessorPmu::getCounterSet, (a, b) -> {
                assert a.contentEquals(b);
                return a;
            }));
    }

    /**
     * Loads the events definitions file corresponding to the specified barman
     * folder.
     */
    public static @NonNull Events getEvents(@NonNull File barmanRawFile) throws IOException {
        // If the file has no parent, File(null, name) resolves events.xml against the current
        // working directory.
        return getEventsFromXml(new File(barmanRawFile.getParentFile(), EVENTS_XML));
    }

    /**
     * Loads the specified events definitions file or returns the built-in file
     * if it does not exist.
     *
     */
    public static @NonNull Events getEventsFromXml(@Nullable File eventsXml) {
        if (eventsXml != null) {
            try (FileInputStream fileInputStream = new FileInputStream(eventsXml)) {
                // Only an IOException falls back to the built-in events. Any other exception
                // thrown while parsing propagates to the caller.
                return Events.createWithAllEventsWithoutClusterInfo(fileInputStream, false);
            } catch (IOException ignored) {
                // Missing or unreadable file: will return the built-in events below.
            }
        }

        return BUILT_IN_EVENTS;
    }

    /**
     * Loads the specified events definitions file or returns the built-in file
     * if it does not exist.
     *
     */
    public static @NonNull Events getEventsFromXmlPath(@Nullable String eventsXml) {
        return getEventsFromXml((eventsXml != null ? new File(eventsXml) : null));
    }

    /**
     * Looks up a PMU by hardware CPUID or return null if there is none
     */
    public static @Nullable ProcessorPmu getPmuByCPUID(int cpuId) {
        // Returns null for any CPUID absent from pmus.xml, including ones filtered out of
        // KNOWN_PMU_CPUIDS.
        return BUILT_IN_CPUID_TO_PMU.get(cpuId);
    }

    /**
     * Looks up a PMU by name (PMU id or core name)
     */
    public static @Nullable ProcessorPmu getPmuByName(@NonNull String name) {
        // An id match always takes priority over a core-name match. Both comparisons are exact and
        // case-sensitive. If several PMUs match, which one is returned depends on set iteration
        // order.
        Optional<ProcessorPmu> result = BUILT_PMU.stream()
                .filter((pmu) -> pmu.getId().contentEquals(name))
                .findFirst();
        if (!result.isPresent()) {
            result = BUILT_PMU.stream()
                    .filter((pmu) -> pmu.getCoreName().contentEquals(name))
                    .findFirst();
        }
        return result.orElse(null);
    }

    /**
     * Loads the PMU definitions and uncore mapping corresponding to the
     * specified barman folder.
     */
    public static @NonNull Pair<@NonNull Map<@NonNull Integer, @NonNull ProcessorPmu>, @NonNull Map<@NonNull String, @NonNull String>> getPmus(
            @Nullable File barmanRawFile) throws IOException {
        if (barmanRawFile != null) {
            File parent = barmanRawFile.getParentFile();
            // Both files are taken from the folder of the raw file. If pmus.xml is missing, the
            // built-in PMUs are used even when an events.xml is present.
            return getPmusFromXml(new File(parent, PMUS_XML), new File(parent, EVENTS_XML));
        } else {
            return new Pair<>(BUILT_IN_CPUID_TO_PMU, BUILT_IN_ID_TO_UNCORE_NAME);
        }
    }

    /**
     * Loads the specified PMU definitions and uncore mapping file or returns
     * the built-in file if it does not exist or has not been specified.
     *
     */
    public static @NonNull Pair<@NonNull Map<@NonNull Integer, @NonNull ProcessorPmu>, @NonNull Map<@NonNull String, @NonNull String>> getPmusFromXml(
            @Nullable File pmusXml, @Nullable File eventsXml) {
        if (pmusXml != null) {
            try (FileInputStream fileInputStream = new FileInputStream(pmusXml)) {
                // A custom pmus.xml with a missing events.xml is paired with the built-in event
                // descriptions. An IOException while parsing falls back to the built-in PMUs
                // entirely.
                return ProcessorPmu.loadPMUXml(fileInputStream, getPmuEventsFromXml(eventsXml));
            } catch (IOException ignored) {
                // Missing or unreadable file: will return the built-in PMUs below.
            }
        }

        // Returns the same map instances as the static fields, not copies.
        return new Pair<>(BUILT_IN_CPUID_TO_PMU, BUILT_IN_ID_TO_UNCORE_NAME);
    }

    /**
     * Loads the specified PMU definitions and uncore mapping files or returns
     * the built-in file if it does not exist or has not been specified.
     *
     */
    public static @NonNull Pair<@NonNull Map<@NonNull Integer, @NonNull ProcessorPmu>, @NonNull Map<@NonNull String, @NonNull String>> getPmusFromXmlPath(
            @Nullable String pmusXml, @Nullable String eventsXml) {
        return getPmusFromXml((pmusXml != null ? new File(pmusXml) : null),
                (eventsXml != null ? new File(eventsXml) : null));
    }

    /**
     * Loads the contents of the specified events definitions file or returns
     * the contents of the built-in file if it does not exist or has not been
     * specified.
     *
     */
    private static @NonNull Map<@NonNull String, @NonNull Map<@NonNull Integer, @NonNull ProcessorPmuEventDescription>> getPmuEventsFromXml(
            @Nullable File eventsXml) throws IOException {
        if (eventsXml != null) {
            try (FileInputStream fileInputStream = new FileInputStream(eventsXml)) {
                return ProcessorPmuEventDescription.loadEventsXml(fileInputStream);
            } catch (IOException ignored) {
                // Missing or unreadable file: will return the built-in events below.
            }
        }

        return BUILT_IN_PMU_EVENTS;
    }

}
