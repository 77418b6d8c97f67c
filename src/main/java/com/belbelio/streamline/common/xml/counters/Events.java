/*
 * Builds an in-memory model of the counters described by an events XML stream. `create` walks each
 * top-level "events" element and collects counter sets, categories and SPE descriptions, then
 * validates the SPE map, optionally sorts the categories and hands everything to the constructor.
 * The constructor indexes every stock counter under each of its target counter keys, and every
 * combination under its unique source name and its activity aliases. It then reads the Mali DDK
 * version from the GPU timeline category. Accessors return unmodifiable views of these indexes,
 * while the display-title and cluster queries scan the categories on each call.
 */
package com.belbelio.streamline.common.xml.counters;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.common.xml.spe.SpeParsingException;
import com.belbelio.streamline.common.xml.spe.SpeTargetDescription;
import com.belbelio.streamline.common.xml.spe.SpeXMLParser;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.ObjIntPair;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Representation of all the events in this target.
 */
public class Events {
    /**
     * Compared with each category's name to find the category whose Mali DDK version is kept.
     */
    private static final String GPU_TIMELINE_CATEGORY_NAME = "Mali Timeline";
    private final @NonNull List<@NonNull Category> categories;
    /**
     * Filled only by the constructor; a later put for the same name or alias silently replaces an
     * earlier combination.
     */
    private final @NonNull Map<@NonNull String, StockCounter.@NonNull Combination> sourceNameToCombinationMap = new HashMap<>();

    // A map where the key can be the event code or the stock counter as a string
    private final @NonNull Map<String, StockCounter> stockCounterMap = new HashMap<>();
    /**
     * Keyed by each description's id; stored by reference as passed in.
     */
    private final @NonNull Map<@NonNull String, @NonNull SpeTargetDescription> speTargetDescritionMap;
    /**
     * Stays empty unless a category with the GPU timeline name is found and reports a non-null
     * version.
     */
    private @NonNull Optional<@NonNull String> maliDdkVersion = Optional.empty();
    /**
     * Cluster id to name map as supplied by the caller; getClusterNames returns it directly, not
     * as a view.
     */
    private final @NonNull TIntObjectMap<@NonNull String> clusterNames;

    /** Create an empty events struct. */
    public Events() {
        // No categories means every index stays empty and the DDK version stays empty.
        this(Collections.emptyList(), Collections.emptyMap(), new TIntObjectHashMap<>());
    }

    public Events(@NonNull List<@NonNull Category> categories,
            final @NonNull Map<@NonNull String, @NonNull SpeTargetDescription> speTargetDescritionMap,
            final @NonNull TIntObjectMap<@NonNull String> clusterNames) {
        this.categories = categories;
        this.speTargetDescritionMap = speTargetDescritionMap;
        this.clusterNames = clusterNames;
        // Each category streams its stock counters, so this visits every counter of every category
        // once.
        categories.stream().flatMap(c -> c.stream()).forEach(s -> {
            for (String key : s.getAllTargetCountersKeys()) {
                // A non-null return from put means another counter already claimed this key; the
                // later counter wins, and only keys outside the ARM_ARM11MPCore_cnt prefix are
                // reported as errors.
                if (stockCounterMap.put(key, s) != null
                        && !key.startsWith("ARM_ARM11MPCore_cnt")) {
                    CommonPlugin.error(String.format("Key collision for '%s'", key));
                }
            }
            s.getAllCombinations().forEach(combo -> {
                // Every combination is reachable by its unique source name and by each alias, so
                // lookups by either form hit the same object.
                sourceNameToCombinationMap.put(combo.getUniqueSourceName(), combo);
                combo.getActivityAliases().forEach(a -> sourceNameToCombinationMap.put(a, combo));
            });
        });
        // Runs last because it reads the categories field assigned above.
        grabDdkVersionFromCategories();

    }

    /**
     * Creates an event structure describing everything in the inputstream.
     *
     * @param ins
     *            The InputStream description of the available counters.
     * @return non-{@code null} value.
     * @throws IOException
     *             If an error occurs while reading the stream.
     */
    public static @NonNull Events createWithAllEventsWithoutClusterInfo(
            final @NonNull InputStream ins, final boolean sorted) throws IOException {
        // Accepts every counter and every SPE, and passes an empty cluster map, so no cluster
        // names are available to categories.
        return Events.create(ins, s -> true, s -> true, new TIntObjectHashMap<>(), sorted);
    }

    /**
     * @param validCounterPredicate
     *            this can be used to enforce target specific counter restrictions not yet implemented
     *            in the events.xml file.
     * @param validSpesPredicate
     *            this can be used to enforce target specific spe restrictions not yet implemented in
     *            the events.xml file.
     * @param clusters
     *            the cluster names and ids
     * @param sorted
     *            whether to sort the categories
     */
    public static @NonNull Events create(final @NonNull InputStream ins,
            final @NonNull Predicate<@NonNull String> validCounterPredicate,
            final @NonNull Predicate<@NonNull String> validSpesPredicate,
            final @NonNull TIntObjectMap<@NonNull String> clusters, boolean sorted) throws IOException {
        Map<String, CounterSet> counterSets = new HashMap<>();
        @NonNull
        List<@NonNull Category> categories = new ArrayList<>();
        @NonNull
        Map<String, @NonNull SpeTargetDescription> speTargetDescritionMap = new HashMap<>();
        try (XMLParser in = new XMLParser(ins)) {
            String tag;
            while ((tag = in.nextTag()) != null) {
                if ("events".equals(tag)) {
                    // The marker bounds the inner loop to this element's children; nextTag(marker)
                    // returns null when the element ends.
                    final String marker = in.getMarker();
                    while ((tag = in.nextTag(marker)) != null) {
                        if ("counter_set".equals(tag)) {
                            try {
                                CounterSet set = new CounterSet(in, validCounterPredicate);
                                // Empty sets are dropped, and a later set with the same name
                                // replaces an earlier one.
                                if (!set.isEmpty()) {
                                    counterSets.put(set.getName(), set);
                                }
                            } catch (BadXmlException e) {
                                // A malformed counter set is logged and skipped, and parsing
                                // continues with the next sibling.
                                CommonPlugin.error(e);
                            }
                        } else if ("category".equals(tag)) {
                            // The category receives the counter set map as filled at this point,
                            // so only sets that appeared earlier in the stream are in it.
                            Category category = new Category(in, validCounterPredicate, counterSets, clusters);
                            if (!category.isEmpty()) {
                                categories.add(category);
                            }
                        } else if ("spe".equals(tag)) {
                            try {
                                // The parser is given the map built so far; the result is stored
                                // by its id, replacing any earlier description with the same id.
                                SpeTargetDescription speHardwareConfiguration = SpeXMLParser
                                        .parseSpeEventsXML(in, speTargetDescritionMap, validSpesPredicate);
                                speTargetDescritionMap.put(speHardwareConfiguration.getId(), speHardwareConfiguration);
                            } catch (SpeParsingException e) {
                                CommonPlugin.error(e.getMessage());
                            }
                        } else {
                            // Unrecognised children are skipped so that their nested tags are not
                            // read as siblings.
                            in.skip();
                        }
                    }
                } else {
                    in.skip();
                }
            }
            try {
                // Validation runs only after the whole stream is read, so it sees every SPE
                // description; individual problems go to the callback and a thrown exception is
                // logged rather than propagated.
                SpeXMLParser.validate(speTargetDescritionMap, e -> CommonPlugin.error(e));
            } catch (SpeParsingException e) {
                CommonPlugin.error(e.getMessage());
            }
        }
        if (sorted) {
            // Uses the categories' natural ordering; when sorted is false, document order is kept.
            Collections.sort(categories);
        }
        return new Events(categories, speTargetDescritionMap, clusters);
    }

    public @NonNull List<@NonNull Category> getCategories() {
        return Collections.unmodifiableList(categories);
    }

    public @NonNull Map<@NonNull String, StockCounter.@NonNull Combination> getSourceToComboMap() {
        return Collections.unmodifiableMap(sourceNameToCombinationMap);
    }

    /**
     * @return non-{@code null} immutable mapping from keys (either integers as string, or value
     *         derived from stock counter type) to counters.
     */
    public @NonNull Map<String, StockCounter> getStockCounterMap() {
        return Collections.unmodifiableMap(stockCounterMap);
    }

    public @NonNull String getUniqueDisplayTitle(@NonNull StockCounter counter, boolean perCategory) {
        return makeUniqueDisplayTitle(counter.getDisplayTitle(), counter, perCategory);
    }

    /**
     * The target counter's own title is decorated, but uniqueness is judged through the stock
     * counter it derives from.
     */
    public @NonNull String getUniqueDisplayTitle(@NonNull TargetCounter counter, boolean perCategory) {
        return makeUniqueDisplayTitle(counter.getDisplayTitle(), counter.getDerivedFrom(), perCategory);
    }

    public boolean hasEbsCounter() {
        // True as soon as any stock counter in any category supports event-based sampling; false
        // when there are no categories.
        return categories.stream().flatMap(c -> c.stream()).anyMatch(StockCounter::supportsEventBasedSampling);
    }

    /**
     * returns a display title that is unique either across all events, or only amongst events in the
     * relevant category of the specified counter.
     */
    private @NonNull String makeUniqueDisplayTitle(@NonNull final String displayTitle,
            @NonNull final StockCounter counter, final boolean perCategory) {
        // Duplicate detection compares the stock counter's title, not the displayTitle argument,
        // so derived counters share their stock counter's result.
        @NonNull
        String stockDisplayTitle = counter.getDisplayTitle();
        // With perCategory set, only the counter's own category is searched; otherwise every
        // category is searched.
        Stream<@NonNull Category> categories = perCategory ? Stream.of(counter.getCategory()) : this.categories.stream();
        boolean isDuplicate = categories.flatMap(c -> c.stream())
                .anyMatch(s -> (s.getDisplayTitle().equals(stockDisplayTitle) && !s.equals(counter)));
        ObjIntPair<String> cp = counter.getClusterProperties(true);
        String cluster = cp != null ? cp.first : null;
        String deviceInstance = counter.getDeviceInstance();
        final boolean hasCluster = cluster != null && !cluster.isEmpty();
        final boolean hasDeviceInstance = deviceInstance != null && !deviceInstance.isEmpty();
        // sanity check.
        assert !hasCluster || !hasDeviceInstance || NullChecking.equalsNullable(cluster, deviceInstance);
        // Cluster wins over device instance. For example, two "Cycles" counters on clusters named
        // A53 and A72 become "Cycles (A53)" and "Cycles (A72)"; a unique title, or a duplicate
        // with neither suffix, is returned unchanged.
        if (isDuplicate && hasCluster) {
            StringBuilder b = new StringBuilder(displayTitle);
            b.append(" (");
            b.append(cluster);
            b.append(")");
            return b.toString();
        } else if (isDuplicate && hasDeviceInstance) {
            StringBuilder b = new StringBuilder(displayTitle);
            b.append(" (");
            b.append(deviceInstance);
            b.append(")");
            return b.toString();
        } else {
            return displayTitle;
        }
    }

    /**
     * @return non-{@code null} immutable collection
     */
    public @NonNull Collection<@NonNull SpeTargetDescription> getAvailableSpeTargetDescriptions() {
        // Builds a fresh filtered list on each call, keeping only descriptions available in the
        // target, so later map changes are not reflected in it.
        return Collections.unmodifiableList(speTargetDescritionMap.values().stream()
                .filter(spe -> spe.isAvailableInTarget()).collect(Collectors.toList()));
    }

    /**
     * @return non-{@code null} immutable collection
     */
    public @NonNull Map<@NonNull String, @NonNull SpeTargetDescription> getAllSpeTargetDescriptions() {
        return Collections.unmodifiableMap(speTargetDescritionMap);
    }

    public @NonNull Map<@NonNull String, @NonNull TIntSet> getSourceToClusterIdMap() {
        final @NonNull Map<@NonNull String, @NonNull TIntSet> sourceToClusterIdMap = new HashMap<>();
        // Only counters with cluster properties contribute. Each combination's cluster-independent
        // source name collects every cluster id it occurs on; for example, one source on clusters
        // 0 and 1 maps to {0, 1}. A new mutable map is built per call.
        getCategories().stream().flatMap(c -> c.stream())
                .filter(c -> c.getClusterProperties(true) != null).flatMap(StockCounter::getAllCombinations)
                .forEach(combo -> {
                    ObjIntPair<String> cp = combo.stockCounter.getClusterProperties(true);
                    int clusterId = NullChecking.neverNull(cp).second;
                    sourceToClusterIdMap.computeIfAbsent(combo.getUniqueSourceNameIgnoringCluster(), ignore -> {
                        TIntSet set = new TIntHashSet();
                        return set;
                    }).add(clusterId);
                });
        return sourceToClusterIdMap;
    }

    /**
     * grab ddk version from categories
     */
    public void grabDdkVersionFromCategories() {
        // Every matching category overwrites the field, so the last one wins; a null version
        // leaves an empty Optional.
        for (Category c : categories) {
            if (GPU_TIMELINE_CATEGORY_NAME.equals(c.getName())) {
                maliDdkVersion = Optional.ofNullable(c.getMaliDdkVersion());
            }
        }
    }

    public @NonNull Optional<@NonNull String> getMaliDdkVersion() {
        return maliDdkVersion;
    }

    public @NonNull TIntObjectMap<@NonNull String> getClusterNames() {
        return clusterNames;
    }

    /**
     * Creates a map that (like the one provided on construction) maps from the
     * cluster id's to the cluster name, including only those cluster ids that
     * are actually used in categories / counters.
     */
    public @NonNull TIntObjectMap<@NonNull String> getUsedClusters() {
        // Arguments are initial capacity 10, load factor 0.5 and -1 as the no-entry key.
        final @NonNull TIntObjectMap<@NonNull String> result = new TIntObjectHashMap<>(10, 0.5f, -1);
        for (Category category : categories) {
            ObjIntPair<String> catClusterProperties = category.getClusterProperties();
            if (catClusterProperties != null) {
                // Both category-level and counter-level cluster properties are recorded; the
                // assertions expect an id never to carry two different names.
                String prev = result.put(catClusterProperties.second, catClusterProperties.first);
                assert (prev == null || catClusterProperties.first.contentEquals(prev));
            }
            for (StockCounter counter : category) {
                // Counters use getClusterProperties(false) here, whereas the title and source
                // queries use true.
                ObjIntPair<String> cntClusterProperties = counter.getClusterProperties(false);
                if (cntClusterProperties != null) {
                    String prev = result.put(cntClusterProperties.second, cntClusterProperties.first);
                    assert (prev == null || cntClusterProperties.first.contentEquals(prev));
                }
            }
        }
        return result;
    }
}
