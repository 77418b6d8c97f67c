package com.belbelio.streamline.common.xml.counters;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.utility.ClusterNameUtils;
import com.belbelio.streamline.common.utility.Ternary;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.utils.MapUtils;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.ObjIntPair;
import com.belbelio.utils.text.NumericStringComparator;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** This represents a counter and its associated properties.
 */
public class StockCounter implements Comparable<StockCounter>, IAvailableEvent {
    /** Combines a StockCounter with potentially two other nullable fields. */
    public static class Combination {
        public final @Nullable CounterSet counterSet;
        public final @Nullable Option option;
        public final @NonNull StockCounter stockCounter;

        public Combination(@NonNull StockCounter stockCounter, @Nullable Option option, @Nullable CounterSet counterSet) {
            super();
            this.stockCounter = stockCounter;
            this.option = option;
            this.counterSet = counterSet;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Combination other = (Combination) obj;
            // Both nullable fields are compared null-aware. Two combinations with null option and
            // null set are equal if their counters are.
            if (!NullChecking.equalsNullable(counterSet, other.counterSet))
                return false;
            if (!NullChecking.equalsNullable(option, other.option))
                return false;
            if (!stockCounter.equals(other.stockCounter))
                return false;
            return true;
        }

        /** Retrieves an unmodifiable set of the stock counter's activity aliases (including the cluster)
         * @return A non-null set of strings.
         * @see StockCounter#getActivityAliases(boolean) */
        public @NonNull Set<@NonNull String> getActivityAliases() {
            // The wrapper prevents callers from changing the returned set. Cluster IDs are
            // included when the counter uses them.
            return Collections.unmodifiableSet(stockCounter.getActivityAliases(false));
        }

        /** Retrieves the ID of a counter (based on the family, name, and cluster) using this combination.
         * @return A non-null String.
         * @see StockCounter#getUniqueSourceName(Option, CounterSet, boolean) */
        public @NonNull String getUniqueSourceName() {
            return stockCounter.getUniqueSourceName(option, counterSet, false);
        }

        /** Retrieves the ID of a counter (based on the family and name) using this combination.
         * @return A non-null String.
         * @see StockCounter#getUniqueSourceName(Option, CounterSet, boolean) */
        public @NonNull String getUniqueSourceNameIgnoringCluster() {
            return stockCounter.getUniqueSourceName(option, counterSet, true);
        }

        /** Retrieves an ID of a counter (based on the family and name) that also includes the cluster name (if applicable)
         * @return a non-null String.
         * @see StockCounter#getUniqueSourceName(Option, CounterSet, boolean) */
        public @NonNull String getUniqueSourceNameWithFriendlyClusterName() {
            // Cluster properties are only non-null here when the cluster is used for counters. In
            // that case the numeric cluster is left out of the ID and the friendly name is
            // appended, giving e.g. "<id> (cpuA)".
            ObjIntPair<String> cp = stockCounter.getClusterProperties(true);
            String cluster = cp != null ? cp.first : null;
            return stockCounter.getUniqueSourceName(option, counterSet, cluster != null)
                    + (cluster != null ? String.format(" (%s)", cluster) : "");
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Null fields hash to 0, matching the null-aware equals.
            result = prime * result + (counterSet != null ? counterSet.hashCode() : 0);
            result = prime * result + (option != null ? option.hashCode() : 0);
            result = prime * result + stockCounter.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Combination [counterSet=" + counterSet + ", option=" + option + ", stockCounter=" + stockCounter
                    + "]";
        }
    }

    /** This contains information used only when this counter is for a metric */
    public record MetricProperties(boolean usesCycles, int numEvents, @Nullable CounterSet counterSet) {}

    private static final String ATTR_ACTIVITY = "activity";
    private static final String ATTR_ACTIVITY_COLOR = "activity_color";
    private static final String ATTR_ADVANCED = "advanced";
    private static final String ATTR_ARG = "arg";
    private static final String ATTR_AVERAGE_CORES = "average_cores";
    private static final String ATTR_AVERAGE_SELECTION = "average_selection";
    private static final String ATTR_CLASS = "class";
    private static final String ATTR_COLOR = "color";
    private static final String ATTR_CORES = "cores";
    private static final String ATTR_COUNTER = "counter";
    private static final String ATTR_DERIVED = "derived";
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_DISPLAY = "display";
    private static final String ATTR_EVENT = "event";
    private static final String ATTR_METRIC = "metric";
    private static final String ATTR_METRIC_CPU_COUNTER_SET = "metric_cpu_counter_set";
    private static final String ATTR_METRIC_NUM_EVENTS = "metric_num_events";
    private static final String ATTR_METRIC_USES_CYCLES = "metric_uses_cycles";
    private static final String ATTR_MODIFIER = "modifier";
    private static final String ATTR_MULTIPLIER = "multiplier";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_OPTION_SET = "option_set";
    private static final String ATTR_PER_CPU = "per_cpu";
    private static final String ATTR_PERCENTAGE = "percentage";
    private static final String ATTR_PROC = "proc";
    private static final String ATTR_REGEX = "regex";
    private static final String ATTR_RENDERING_TYPE = "rendering_type";
    private static final String ATTR_SERIES_COMPOSITION = "series_composition";
    private static final String ATTR_SUPPORTS_EVENT_BASED_SAMPLING = "supports_event_based_sampling";
    private static final String ATTR_TITLE = "title";
    private static final String ATTR_TRACEPOINT = "tracepoint";
    private static final String ATTR_UNITS = "units";

    private final @NonNull List<@NonNull String> mActivity = new ArrayList<>();
    private final @NonNull TIntArrayList mActivityColor = new TIntArrayList();
    private final boolean mAdvanced;
    private final String mArg;
    private final boolean mAverageCores;
    private boolean mAverageSelection;
    private final @NonNull Category mCategory;
    private final String mClass;
    private final boolean mUseClusterForCounter;
    private final @Nullable ObjIntPair<@NonNull String> mClusterProperties;
    private Integer mColor;
    private final int mCores;

    private final @Nullable String mCounterName;
    private boolean mDerived;
    private final @NonNull String mDescription;
    private final @NonNull String mDisplay;
    private final @Nullable MetricProperties metricProperties;
    private final @Nullable Long mEvent;
    private final @Nullable CounterSet cyclesCounterSet;
    private double mMultiplier;
    private final @NonNull String mName;
    private final @Nullable OptionSet mOptionSet;
    private boolean mPercentage;
    private final boolean mPerCPU;
    private final @NonNull Ternary mProc;
    private final String mRegex;
    private String mRenderingType;
    private final String mSeriesComposition;
    private final boolean mSupportsEventBasedSampling;
    private @NonNull String mTitle;
    private final String mTracepoint;
    private final String mUnits;

    /**
     * Constructor for a counter with an event
     * @param category The non-null category
     * @param counterName The optional counter name
     * @param event The event
     * @param title The non-null title
     * @param name The non-null name
     * @param perCpu The per-cpu flag
     * @param description The non-null description
     * @param clazz The optional class name
     * @param units The optional units
     * @param composition The optional series composition
     * @param averageCores The average cores flag
     */
    @SuppressWarnings("null")
    public StockCounter(final @NonNull Category category, final @Nullable String counterName, final long event,
            final @NonNull String title, final @NonNull String name, final boolean perCpu,
            final @NonNull String description, final String clazz, final String units, final String composition,
            final boolean averageCores) {
        // Boxing the event selects the private constructor. The no-event constructors pass null
        // instead.
        this(category, counterName, Long.valueOf(event), title, name, perCpu, description, clazz, units, composition,
                averageCores, null);
    }

    /**
     * Constructor for a counter with an event
     * @param category The non-null category
     * @param counterName The optional counter name
     * @param event The event
     * @param title The non-null title
     * @param name The non-null name
     * @param perCpu The per-cpu flag
     * @param description The non-null description
     * @param clazz The optional class name
     * @param units The optional units
     * @param composition The optional series composition
     * @param averageCores The average cores flag
     * @param clusterProperties the user-friendly cluster name and ID (if applicable)
     */
    @SuppressWarnings("null")
    public StockCounter(final @NonNull Category category, final @Nullable String counterName, final long event,
            final @NonNull String title, final @NonNull String name, final boolean perCpu,
            final @NonNull String description, final String clazz, final String units, final String composition,
            final boolean averageCores, final @Nullable ObjIntPair<@NonNull String> clusterProperties) {
        this(category, counterName, Long.valueOf(event), title, name, perCpu, description, clazz, units, composition,
                averageCores, clusterProperties);
    }

    /**
     * Counter with no event constructor
     * @param category The non-null category
     * @param counterName The name of the counter
     * @param title The non-null title
     * @param name The non-null name
     * @param perCpu The per-cpu flag
     * @param description The non-null description
     * @param clazz The optional class name
     * @param units The optional units
     * @param composition The optional series composition
     * @param averageCores The average cores flag
     */
    @SuppressWarnings("null")
    public StockCounter(final @NonNull Category category, final @NonNull String counterName, final @NonNull String title,
            final @NonNull String name, final boolean perCpu, final @NonNull String description, final String clazz,
            final String units, final String composition, final boolean averageCores) {
        // The counter name is required here because there is no event to identify the counter.
        this(category, counterName, null, title, name, perCpu, description, clazz, units, composition, averageCores,
                null);
    }

    /**
     * Counter with no event constructor
     * @param category The non-null category
     * @param counterName The name of the counter
     * @param title The non-null title
     * @param name The non-null name
     * @param perCpu The per-cpu flag
     * @param description The non-null description
     * @param clazz The optional class name
     * @param units The optional units
     * @param composition The optional series composition
     * @param averageCores The average cores flag
     * @param clusterProperties the user-friendly cluster name and ID (if applicable)
     */
    @SuppressWarnings("null")
    public StockCounter(final @NonNull Category category, final @NonNull String counterName, final @NonNull String title,
            final @NonNull String name, final boolean perCpu, final @NonNull String description, final String clazz,
            final String units, final String composition, final boolean averageCores,
            final @Nullable ObjIntPair<@NonNull String> clusterProperties) {
        this(category, counterName, null, title, name, perCpu, description, clazz, units, composition, averageCores,
                clusterProperties);
    }

    /** Constructor for parsing a counter element from XML
     * @param in The input XML file
     * @param category The parent category
     * @param allClusterIDs The cluster names keyed by cluster ID
     * @param counterSetLookup lookup function for counter sets
     * @throws IOException if reading the XML fails
     * @throws BadXmlException if neither counter nor event is given, or an option set is given without an event */
    public StockCounter(final XMLParser in, final @NonNull Category category,
            final @NonNull TIntObjectMap<String> allClusterIDs,
            final @NonNull Function<@NonNull String, @Nullable CounterSet> counterSetLookup) throws IOException, BadXmlException {
        String counterName = in.getAttribute(ATTR_COUNTER);
        this.mCounterName = counterName;
        // The event is boxed so that an absent attribute can be told apart from event 0.
        this.mEvent = in.hasAttribute(ATTR_EVENT) ? Long.valueOf(in.getLongAttribute(ATTR_EVENT)) : null;
        this.mCategory = category;
        // The option set is resolved through the category. A missing attribute passes null to that
        // lookup.
        this.mOptionSet = mCategory.getOptionSet(in.getAttribute(ATTR_OPTION_SET));
        this.mDescription = in.getAttribute(ATTR_DESCRIPTION, "");
        this.mTitle = in.getAttribute(ATTR_TITLE, "");
        this.mName = in.getAttribute(ATTR_NAME, "");
        this.mClass = in.getAttribute(ATTR_CLASS, "");
        this.mDisplay = in.getAttribute(ATTR_DISPLAY, "");
        this.mUnits = in.getAttribute(ATTR_UNITS, "");
        final boolean metric = in.isAttributeSet(ATTR_METRIC);
        final boolean metricUsesCycles = in.isAttributeSet(ATTR_METRIC_USES_CYCLES);
        final int metricNumEvents = in.getIntegerAttribute(ATTR_METRIC_NUM_EVENTS, 0);
        final String metricCounterSet = in.getAttribute(ATTR_METRIC_CPU_COUNTER_SET);
        // Metric properties exist only when the metric attribute is set. An unknown counter-set
        // name gives a null counter set through the lookup.
        this.metricProperties = metric ? new MetricProperties(metricUsesCycles, metricNumEvents,
                                                              metricCounterSet != null
                                                                      ? counterSetLookup.apply(metricCounterSet)
                                                                      : null)
                                       : null;
        // A counter name ending in "_ccnt" names the cycle counter of a counter set. Its set is
        // looked up under the name with those five characters removed, so "cpu0_ccnt" looks up
        // "cpu0". Other names, and a null name, leave this null.
        this.cyclesCounterSet = counterName != null && counterName.endsWith("_ccnt") ?
                counterSetLookup.apply(counterName.substring(0, counterName.length() - 5)) : null;
        final int modifier = in.getIntegerAttribute(ATTR_MODIFIER, 1);
        final double multiplier = in.getDoubleAttribute(ATTR_MULTIPLIER, 1.0);
        // A multiplier equal to 1.0 counts as unset, so the integer modifier becomes a divisor. A
        // modifier of 4 gives a multiplier of 0.25. Any other multiplier is used as given and the
        // modifier is ignored.
        if (Double.compare(multiplier, 1.0) == 0) {
            this.mMultiplier = 1.0 / modifier;
        } else {
            this.mMultiplier = multiplier;
        }
        // Counters of class "activity" default to 1 core and all others to -1. Only positive
        // values are written back by addAdditionalAttributes.
        this.mCores = in.getIntegerAttribute(ATTR_CORES, "activity".equals(mClass) ? 1 : -1);
        this.mColor = in.hasAttribute(ATTR_COLOR) ? Integer.valueOf(in.getIntegerAttribute(ATTR_COLOR, 0)) : null;
        // per_cpu wins when present. Otherwise per_core is used, and if both are absent the
        // category's per-CPU flag applies.
        this.mPerCPU = in.isAttributeSet(ATTR_PER_CPU, in.isAttributeSet("per_core", category.isPerCPU()));
        this.mSeriesComposition = in.getAttribute(ATTR_SERIES_COMPOSITION, "");
        this.mRenderingType = in.getAttribute(ATTR_RENDERING_TYPE, "");
        this.mRegex = in.getAttribute(ATTR_REGEX);
        this.mTracepoint = in.getAttribute(ATTR_TRACEPOINT);
        this.mArg = in.getAttribute(ATTR_ARG);
        mDerived = in.isAttributeSet(ATTR_DERIVED, false);
        this.mProc = in.getAttribute(ATTR_PROC, Ternary.MAYBE);
        this.mAverageSelection = in.isAttributeSet(ATTR_AVERAGE_SELECTION, false);
        this.mAverageCores = in.isAttributeSet(ATTR_AVERAGE_CORES, false);
        this.mPercentage = in.isAttributeSet(ATTR_PERCENTAGE, false);
        this.mAdvanced = in.isAttributeSet(ATTR_ADVANCED, false);
        // Activities are read as activity1, activity2, … and reading stops at the first missing
        // index. So activity1 plus activity3 yields one entry.
        for (int activityIndex = 1; in.hasAttribute(ATTR_ACTIVITY + activityIndex); ++activityIndex) {
            this.mActivity.add(in.getAttribute(ATTR_ACTIVITY + activityIndex, "#" + activityIndex));
        }
        // Colours are read by the same scheme, independently, so the colour and activity counts
        // can differ.
        for (int colorIndex = 1; in.hasAttribute(ATTR_ACTIVITY_COLOR + colorIndex); ++colorIndex) {
            this.mActivityColor.add(in.getIntegerAttribute(ATTR_ACTIVITY_COLOR + colorIndex));
        }
        this.mSupportsEventBasedSampling = in.isAttributeSet(ATTR_SUPPORTS_EVENT_BASED_SAMPLING,
                category.supportsEventBasedSampling());
        in.skip();
        // A counter needs either a counter name or an event. An option set also needs an event,
        // because options derive their codes from it (see getAllTargetCountersKeys).
        if (this.mEvent == null) {
            if (this.mCounterName == null) {
                throw new BadXmlException("missing attributes counter or event");
            }
            if (this.mOptionSet != null) {
                throw new BadXmlException("option_set was given but event was missing");
            }
        }

        final Predicate<@NonNull String> matchesCluster;
        // Cluster matching is only attempted when cluster IDs are known. Without them no cluster
        // is ever attached.
        if (!allClusterIDs.isEmpty()) {
            // The category's counter-set attribute, as a PMU id, takes priority over the counter
            // name. The cluster must then equal that id exactly.
            final String clusterName = NullChecking.applyIfNonNull(category.getCounterSetAttribute(), CounterSet::toPmuId);
            if (clusterName != null) {
                matchesCluster = clusterName::equals;
            } else if (counterName != null) {
                // A name like "cpuA_metric_ipc" yields the prefix "cpuA", whose pretty name is
                // compared against each cluster. metricPos must be above 0, so a name starting
                // with "_metric_" gets no prefix.
                final int metricPos = counterName.indexOf("_metric_");
                final String metricPrefix = metricPos > 0 ? counterName.substring(0, metricPos) : null;
                final String metricClusterName = metricPrefix != null ? ClusterNameUtils.getPrettyName(metricPrefix, true) : null;
                matchesCluster = c -> {
                    // A counter name such as "cpuA_cycles" matches cluster "cpuA" by its prefix
                    // plus underscore.
                    if (counterName.startsWith(c + "_"))
                        return true;

                    if (metricClusterName != null && c.contentEquals(metricClusterName))
                        return true;

                    // The metric prefix may be pretty while the cluster is raw. Prettifying both
                    // sides lets such a pair still match.
                    if (metricClusterName != null && NullChecking.equalsNullable(metricClusterName, ClusterNameUtils.getPrettyName(c, true)))
                        return true;

                    return false;
                };
            } else {
                matchesCluster = cluster -> false;
            }
        } else {
            matchesCluster = cluster -> false;
        }

        // findAny picks an arbitrary match when several clusters match. The pair holds the pretty
        // cluster name, or the raw name if none exists, and the cluster ID.
        final ObjIntPair<String> idAndPrettyClusterName = MapUtils.stream(allClusterIDs)
                .filter(e -> matchesCluster.test(NullChecking.neverNull(e.first)))
                .findAny()
                .map(e -> new ObjIntPair<>(NullChecking.neverNullOr(ClusterNameUtils.getPrettyName(e.first), e.first), e.second))
                .orElse(null);

        // With more than one cluster, a metric counter must resolve to a cluster.
        assert idAndPrettyClusterName != null || metricProperties == null || allClusterIDs.size() <= 1;

        this.mClusterProperties = idAndPrettyClusterName;
        // Cluster IDs go into counter names and aliases only when there is more than one cluster.
        // A single matched cluster is still stored and returned by getClusterProperties(false).
        this.mUseClusterForCounter = allClusterIDs.size() > 1;
    }

    /**
     * Shared by the public constructors. These counters have no metric properties, cycles counter
     * set or option set, a multiplier of 1.0 and a core count of -1. Null class, units and
     * composition become "".
     */
    private StockCounter(final @NonNull Category category, final @Nullable String counterName, final @Nullable Long event,
            final @NonNull String title, final @NonNull String name, final boolean perCpu,
            final @NonNull String description, final String clazz, final String units, final String composition,
            final boolean averageCores, final @Nullable ObjIntPair<@NonNull String> clusterProperties) {
        this.mCounterName = counterName;
        this.mEvent = event;
        this.mCategory = category;
        this.mTitle = title;
        this.mName = name;
        this.mPerCPU = perCpu;
        this.mDescription = description;
        this.metricProperties = null;
        this.cyclesCounterSet = null;
        mOptionSet = null;
        this.mClass = clazz != null ? clazz : "";
        this.mDisplay = "";
        this.mUnits = units != null ? units : "";
        this.mMultiplier = 1.0;
        this.mCores = -1;
        this.mColor = null;
        this.mSeriesComposition = composition != null ? composition : "";
        this.mRenderingType = "";
        this.mRegex = null;
        this.mTracepoint = null;
        this.mArg = null;
        mDerived = false;
        this.mProc = Ternary.MAYBE;
        this.mAverageSelection = false;
        this.mAverageCores = averageCores;
        this.mPercentage = false;
        this.mAdvanced = false;
        this.mSupportsEventBasedSampling = category.supportsEventBasedSampling();
        this.mClusterProperties = clusterProperties;
        // Counters built directly use their cluster for counter IDs whenever cluster properties
        // are supplied, unlike the XML constructor, which needs more than one cluster.
        this.mUseClusterForCounter = clusterProperties != null;
    }

    /** Writes the cores attribute when the core count is positive
     * @see #StockCounter(XMLParser, Category, TIntObjectMap, Function) */
    public void addAdditionalAttributes(final @NonNull XMLGenerator xml) throws IOException {
        // Non-positive core counts, including the default of -1, are not written.
        if (mCores > 0) {
            xml.addAttribute(ATTR_CORES, mCores);
        }
    }

    @Override
    public int compareTo(final StockCounter other) {
        // Orders by title, then name, both case-insensitive and numeric-aware, so "Core 2" sorts
        // before "Core 10".
        int result = NumericStringComparator.caselessCompareStrings(getTitle(), other.getTitle());
        if (result == 0) {
            result = NumericStringComparator.caselessCompareStrings(getName(), other.getName());
        }
        return result;
    }

    public @NonNull List<@NonNull String> getActivity() {
        return mActivity;
    }

    /** Calculates a unique alias per activity using
     * {@link CounterRecord#getAlias}
     * @param ignoreCluster If false, the cluster name is used; true to ignore the cluster
     * @return a non-null Set of strings (one per activity)
     * @see #getAllCombinations() */
    public @NonNull Set<@NonNull String> getActivityAliases(final boolean ignoreCluster) {
        // Each activity yields its own alias. Collecting into a set merges activities whose
        // aliases coincide.
        return mActivity.stream()
                .map(a -> {
                    final ObjIntPair<String> cp = getClusterProperties(true);
                    // The cluster ID is included only when the cluster is used for counters and
                    // ignoreCluster is false.
                    final Integer cluster = cp == null || ignoreCluster ? null : Integer.valueOf(cp.second);
                    return CounterRecord.getAlias(getTitle(), a, cluster, getDeviceInstance());
                })
                .collect(Collectors.toSet());
    }

    public @NonNull TIntArrayList getActivityColor() {
        return mActivityColor;
    }

    /** Calls {@link #getAllCounterSets()} and {@link #getAllOptions()} and returns that as a stream.
     * @return A non-null stream of non-null {@link Combination}s */
    public @NonNull Stream<@NonNull Combination> getAllCombinations() {
        // Cartesian product of counter sets and options. 2 sets and 3 options give 6 combinations.
        // A named counter without an option set gives a single combination with both fields null.
        return getAllCounterSets().stream()
                .flatMap(counterSet -> getAllOptions().stream().map(option -> new Combination(this, option, counterSet)));
    }

    /** Gets all possible counters (using the counter names) that this could represent.
     * @return A non-null stream of collections of non-null counter names: the category's counter sets, or just the
     * counter name when one is set. */
    public @NonNull Stream<@NonNull ? extends Collection<@NonNull String>> getAllCounterNamesInSets() {
        // A named counter is its own single-element collection. Otherwise each of the category's
        // counter sets is one collection.
        final String counterName = getCounterName();
        if (counterName == null) {
            return getCategory().getCounterSets().stream();
        } else {
            return Stream.of(Collections.singleton(counterName));
        }
    }

    /**
     *
     * @return The category's counter sets, or a single null entry when {@link #getCounterName()} is non-null.
     */
    public @NonNull Collection<? extends @Nullable CounterSet> getAllCounterSets() {
        // The single null entry stands for the named counter itself, so getAllCombinations still
        // yields one combination per option.
        if (mCounterName != null) {
            return Collections.singleton(null);
        } else {
            return getCategory().getCounterSets();
        }
    }

    /** Gets any possible options that this represents based on the option set.
     *
     * @return The options of the {@link OptionSet}, or a single null entry when there is no {@link OptionSet} */
    public @NonNull Collection<? extends @Nullable Option> getAllOptions() {
        // The single null entry ensures the product in getAllCombinations is never empty for lack
        // of options.
        final @Nullable OptionSet optionSet = getOptionSet();
        if (optionSet != null) {
            return optionSet.getOptions();
        } else {
            return Collections.singleton(null);
        }
    }

    /** Gets the keys to possible matching target counters which this applies to. This uses {@link #getCounterName()} if set;
     * otherwise the event with every counter in {@link Category#getCounterSets()}
     * @return A non-null, non-null set of keys
     * @see TargetCounter#computeKey(String, long) */
    public @NonNull Set<@NonNull String> getAllTargetCountersKeys() {
        // A counter name takes precedence over the event and yields one key. With only an event,
        // every counter of every category set gets a key, once per option when there is an option
        // set. For example, 2 sets of 4 counters with 3 options give up to 24 keys. With neither
        // name nor event the set is empty.
        final @NonNull Set<@NonNull String> keys = new HashSet<>();
        final @Nullable String counterName = mCounterName;
        final @Nullable Long event = mEvent;
        if (counterName != null) {
            keys.add(TargetCounter.computeKey(counterName));
        } else if (event != null) {
            for (final CounterSet set : mCategory.getCounterSets()) {
                for (final String one : set) {
                    final @Nullable OptionSet optionSet = mOptionSet;
                    if (optionSet != null) {
                        for (final Option option : optionSet.getOptions()) {
                            keys.add(TargetCounter.computeKey(one, option.calculateEventCode(event.longValue())));
                        }
                    } else {
                        keys.add(TargetCounter.computeKey(one, event.longValue()));
                    }
                }
            }
        }
        return keys;
    }

    public String getArg() {
        return mArg;
    }

    public @NonNull Category getCategory() {
        return mCategory;
    }

    /** Determines the cluster name and IDs
     * @param forCounterUse true if the cluster properties should be used in counter calls and IDs */
    public @Nullable ObjIntPair<@NonNull String> getClusterProperties(final boolean forCounterUse) {
        // For counter use, properties are hidden unless the cluster takes part in IDs. Display
        // callers pass false to get them regardless.
        if (forCounterUse && !mUseClusterForCounter) {
            return null;
        } else {
            return mClusterProperties;
        }
    }

    public Integer getColor() {
        return mColor;
    }

    public int getCores() {
        return mCores;
    }

    public String getCounterClass() {
        return mClass;
    }

    public @Nullable String getCounterName() {
        return mCounterName;
    }

    /** Returns the counter names of the counter set, or else the counter name
     * @param counterSet may be null
     * @return never null but may be empty
     */
    public @NonNull Stream<@NonNull String> getCounterNames(final @Nullable CounterSet counterSet) {
        // A given counter set takes precedence over this counter's own name. With neither, the
        // stream is empty.
        final String counterName = getCounterName();
        if (counterSet != null) {
            return counterSet.stream();
        } else if (counterName != null) {
            return Stream.of(counterName);
        } else {
            return Stream.empty();
        }
    }

    /** The counter set looked up from a counter name ending in "_ccnt"; null for other counters. */
    public @Nullable CounterSet getCyclesCounterSet() {
        return cyclesCounterSet;
    }

    @Override
    public @NonNull String getDescription() {
        return mDescription;
    }

    public @Nullable String getDeviceInstance() {
        return mCategory.getDeviceInstance();
    }

    public @NonNull String getDisplay() {
        return mDisplay;
    }

    public @NonNull String getDisplayTitle() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(getTitle());
        buffer.append(": ");
        buffer.append(getName());
        return buffer.toString();
    }

    /** This may be null for counters created without an event */
    public @Nullable Long getEvent() {
        return mEvent;
    }

    public @Nullable MetricProperties getMetricProperties() {
        return metricProperties;
    }

    public double getMultiplier() {
        return mMultiplier;
    }

    public @NonNull String getName() {
        return mName;
    }

    /** Option set may be null when no option set was given */
    public @Nullable OptionSet getOptionSet() {
        return mOptionSet;
    }

    public @NonNull String getQualifiedName(final @Nullable Option option, final @Nullable CounterSet counterSet) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(getName());
        if (option != null) {
            buffer.append(" (");
            buffer.append(option.getName());
            buffer.append(")");
        }
        // The counter-set title is only appended when the category has several sets, so names in
        // single-set categories stay unqualified. An example is "Cycles (opt) (set)".
        if (counterSet != null && mCategory.getCounterSets().size() > 1) {
            buffer.append(" (");
            buffer.append(counterSet.getTitle());
            buffer.append(")");
        }
        return buffer.toString();
    }

    public String getRegex() {
        return mRegex;
    }

    public String getRenderingType() {
        return mRenderingType;
    }

    public String getSeriesComposition() {
        return mSeriesComposition;
    }

    public @NonNull String getTitle() {
        return mTitle;
    }

    @Override
    public @NonNull String getTitleNameEvent() {
        final StringBuilder buffer = new StringBuilder(mTitle + ": " + mName);
        if (mEvent != null) {
            // %02x pads to at least two hex digits: event 5 prints as "(0x05)" and 0x1b3 as
            // "(0x1b3)".
            buffer.append(String.format(" (0x%02x)", mEvent));
        }
        return buffer.toString();
    }

    public String getTracepoint() {
        return mTracepoint;
    }

    /**
     *
     * @see CounterRecord#getAlias
     * @param option may be null
     * @param counterSet may be null
     * @param ignoreCluster If false, the cluster name is used; true to ignore the cluster
     *
     * @return A non-null (but may be empty) string
     */
    public @NonNull String getUniqueSourceName(final @Nullable Option option, final @Nullable CounterSet counterSet,
            final boolean ignoreCluster) {
        final ObjIntPair<String> cp = getClusterProperties(true);
        // Same cluster rule as getActivityAliases: the ID is omitted when ignoring clusters or
        // when the cluster is not used for counters.
        final Integer cluster = cp == null || ignoreCluster ? null : Integer.valueOf(cp.second);
        return CounterRecord.getAlias(getTitle(), getQualifiedName(option, counterSet), cluster, getDeviceInstance());
    }

    public String getUnits() {
        return mUnits;
    }

    public boolean isAdvanced() {
        return mAdvanced;
    }

    public boolean isAverageCores() {
        return mAverageCores;
    }

    public boolean isAverageSelection() {
        return mAverageSelection;
    }

    public boolean isDerived() {
        return mDerived;
    }

    public boolean isDynamic() {
        return mCategory.isDynamic();
    }

    public boolean isPercentage() {
        return mPercentage;
    }

    public boolean isPerCPU() {
        return mPerCPU;
    }

    public @NonNull Ternary isProc() {
        return mProc;
    }

    /**
     * Checks whether the counter name, or any counter in the category's counter sets, is accepted by the predicate.
     */
    public boolean isValid(final @NonNull Predicate<@NonNull String> validCounterPredicate) {
        // A rejected counter name does not end the search. All counters of the category's sets are
        // still tried.
        if (mCounterName != null && validCounterPredicate.test(mCounterName)) {
            return true;
        }

        for (final CounterSet set : mCategory.getCounterSets()) {
            for (final String one : set) {
                if (validCounterPredicate.test(one)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setAverageSelection(final boolean averageSelection) {
        this.mAverageSelection = averageSelection;
    }

    public void setColor(final int color) {
        this.mColor = color;
    }

    public void setDerived(final boolean derived) {
        mDerived = derived;
    }

    public void setMultiplier(final double multiplier) {
        this.mMultiplier = multiplier;
    }

    public void setPercentage(final boolean percentage) {
        this.mPercentage = percentage;
    }

    public void setRenderingType(final String renderingType) {
        this.mRenderingType = renderingType;
    }

    public boolean supportsEventBasedSampling() {
        return mSupportsEventBasedSampling;
    }

    @Override
    public String toString() {
        return getTitleNameEvent();
    }

}
