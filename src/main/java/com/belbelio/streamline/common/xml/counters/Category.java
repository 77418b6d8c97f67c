/*
 * Builds one counter category from a parser positioned on its start tag, reading the category's
 * attributes and then its children in a single pass. Option sets are stored by name. Events become
 * StockCounter objects, each given this category, the cluster map and a lookup into the counter
 * sets read so far. Counters failing validCounter are dropped, and malformed ones are reported and
 * dropped without stopping the read. After construction the category is only read: callers
 * iterate, stream or look up option sets, and categories sort by name.
 */
package com.belbelio.streamline.common.xml.counters;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.ClusterNameUtils;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.ObjIntPair;
import com.belbelio.utils.text.NumericStringComparator;

import gnu.trove.map.TIntObjectMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A {@code <category>} of events.xml: a group of counters (its {@code <event>} children), with the
 * {@code <option_set>}s they refer to. Attributes: name, counter_set (the counter set whose
 * counters its events can be programmed on), per_cpu, supports_event_based_sampling,
 * device_instance, dynamic and ddk_version.
 */
public class Category implements Iterable<@NonNull StockCounter>, Comparable<@NonNull Category> {
    /**
     * The empty string when the attribute is missing, so sorting and toString never see null.
     */
    private final @NonNull String name;
    private final @Nullable String counterSetAttribute;
    private final boolean perCPU;
    private final boolean supportsEventBasedSampling;
    private final @Nullable String deviceInstance;
    private final boolean dynamic;
    private final @Nullable String maliDdkVersion;
    /**
     * Holds at most the one set named by counter_set, and only if that set was read before this
     * category; an unknown or later set leaves it empty.
     */
    private final @NonNull List<@NonNull CounterSet> counterSets = new ArrayList<>();
    /**
     * Null when no counter set is named, no clusters are given, or no cluster matches the set's
     * PMU id.
     */
    private final @Nullable ObjIntPair<@NonNull String> clusterProperties;
    /**
     * Keyed by option set name; when two option sets share a name, the later one wins.
     */
    private final @NonNull Map<@NonNull String, @NonNull OptionSet> optionSets = new HashMap<>();
    /**
     * Only counters that passed validCounter, in document order.
     */
    private final @NonNull List<@NonNull StockCounter> counters = new ArrayList<>();

    /**
     * Reads a category element and its children.
     *
     * @param validCounter keeps the counters that the target supports
     * @param counterSetsSoFar the counter sets read before this category, by name
     * @param clusters the cluster names by cluster id
     */
    public Category(@NonNull XMLParser in, @NonNull Predicate<@NonNull String> validCounter,
            @NonNull Map<String, CounterSet> counterSetsSoFar, @NonNull TIntObjectMap<String> clusters)
            throws IOException {
        // Every attribute must be read here, before nextTag below, because the parser's attributes
        // then switch to each child in turn.
        name = in.getAttribute("name", "");
        counterSetAttribute = in.getAttribute("counter_set");
        perCPU = in.isAttributeSet("per_cpu", false);
        supportsEventBasedSampling = in.isAttributeSet("supports_event_based_sampling", false);
        deviceInstance = in.getAttribute("device_instance");
        dynamic = in.isAttributeSet("dynamic", false);
        maliDdkVersion = in.getAttribute("ddk_version");
        final String setName = counterSetAttribute;
        // A name missing from counterSetsSoFar, such as one for a set declared after this
        // category, is passed over without error.
        CounterSet set = (setName != null) ? counterSetsSoFar.get(setName) : null;
        if (set != null) {
            counterSets.add(set);
        }
        // The cluster is looked up from the name alone, even when no matching counter set was
        // found.
        clusterProperties = findCluster(setName, clusters);

        // Taken before the loop because reading children moves the parser's current element; this
        // marker bounds the loop to this category's own element.
        final String marker = in.getMarker();
        String tag;
        while ((tag = in.nextTag(marker)) != null) {
            if ("option_set".equals(tag)) {
                // Built while the parser is on the option_set tag, so that tag's attributes are
                // the current ones.
                OptionSet optionSet = new OptionSet(in);
                optionSets.put(optionSet.getName(), optionSet);
            } else if ("event".equals(tag)) {
                try {
                    // counterSetsSoFar::get lets a counter look up other counter sets by name,
                    // limited to the sets read so far.
                    StockCounter counter = new StockCounter(in, this, clusters, counterSetsSoFar::get);
                    if (counter.isValid(validCounter)) {
                        counters.add(counter);
                    }
                } catch (BadXmlException | NumberFormatException e) {
                    // A counter with missing or malformed attributes is reported and left out
                    CommonPlugin.error(e);
                }
            } else {
                // Unknown children are skipped whole so that their descendants are not taken for
                // this category's events or option sets.
                in.skip();
            }
        }
    }

    /** The cluster whose name is the PMU of the counter set, as (pretty name, id) */
    private static @Nullable ObjIntPair<@NonNull String> findCluster(@Nullable String counterSetName,
            @NonNull TIntObjectMap<String> clusters) {
        // With no set name or no cluster data there is nothing to match.
        if (counterSetName == null || clusters.isEmpty()) {
            return null;
        }
        // The counter set name is turned into a PMU id, which is compared with each cluster name.
        String pmuId = CounterSet.toPmuId(counterSetName);
        // Every id is tried, and the first match in the map's iteration order wins.
        for (int id : clusters.keys()) {
            String cluster = clusters.get(id);
            if (pmuId.equals(cluster)) {
                // The pretty name comes from ClusterNameUtils, with pmuId given to neverNullOr as
                // the alternative, and is paired with the matching cluster id.
                return new ObjIntPair<>(NullChecking.neverNullOr(ClusterNameUtils.getPrettyName(pmuId), pmuId), id);
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return counters.isEmpty();
    }

    public @NonNull Stream<@NonNull StockCounter> stream() {
        return counters.stream();
    }

    @Override
    public @NonNull Iterator<@NonNull StockCounter> iterator() {
        // The unmodifiable wrapper makes the iterator's remove throw, so callers cannot change the
        // counters.
        return Collections.unmodifiableList(counters).iterator();
    }

    public @NonNull String getName() {
        return name;
    }

    /** The version of the Mali driver whose timeline this category describes, if given */
    public @Nullable String getMaliDdkVersion() {
        return maliDdkVersion;
    }

    /** The cluster of this category's counter set, as (pretty name, id); null when none is known */
    public @Nullable ObjIntPair<@NonNull String> getClusterProperties() {
        return clusterProperties;
    }

    /** The counter sets whose counters this category's events can be programmed on */
    public @NonNull Collection<@NonNull CounterSet> getCounterSets() {
        // A read-only view of the live list.
        return Collections.unmodifiableList(counterSets);
    }

    /** The option set of the given name; null for a null or unknown name */
    public @Nullable OptionSet getOptionSet(@Nullable String optionSetName) {
        return (optionSetName != null) ? optionSets.get(optionSetName) : null;
    }

    public boolean isPerCPU() {
        return perCPU;
    }

    public boolean supportsEventBasedSampling() {
        return supportsEventBasedSampling;
    }

    public @Nullable String getCounterSetAttribute() {
        return counterSetAttribute;
    }

    public @Nullable String getDeviceInstance() {
        return deviceInstance;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    /** Orders by name, without case and with numbers in numeric order. */
    @Override
    public int compareTo(@NonNull Category other) {
        // For example, "Cache 2" sorts before "cache 10".
        return NumericStringComparator.caselessCompareStrings(name, other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
