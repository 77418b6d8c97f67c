/*
 * Holds the description of one captured counter series: its identity (counter id, key, event), its
 * labels, its chart presentation settings and where it sits on a device. It also moves that
 * description in and out of XML. Records are built from a stock counter definition, from another
 * record, from explicit arguments, or from parser attributes. Most argument-based constructors
 * chain to the five-argument constructor, which supplies placeholder names and enum defaults.
 * Getters derive display strings such as aliases, titles and expressions from title, name, cluster
 * and device instance. The write methods emit the attribute names the XML constructor reads, and
 * stock-map lookups decide whether a record still matches a known stock counter definition.
 */
package com.belbelio.streamline.common.model.counters;

import com.belbelio.streamline.common.model.VariableReplacerConstants;
import com.belbelio.streamline.common.model.chart.ActivityChartUtils;
import com.belbelio.streamline.common.model.chart.SeriesAliasUtils;
import com.belbelio.streamline.common.model.chart.SeriesComparator;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.utility.Ternary;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.common.xml.counters.BadXmlException;
import com.belbelio.streamline.common.xml.counters.StockCounter;
import com.belbelio.streamline.common.xml.counters.TargetCounter;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.ObjIntPair;
import com.belbelio.utils.function.IThrowingBiFunction;
import com.belbelio.utils.text.BasicTextFilter;

import gnu.trove.list.array.TIntArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Natural ordering comes from SeriesComparator over order, title format, name and activity class,
 * while equals compares almost every field, so two records that compare as zero need not be equal.
 */
public class CounterRecord implements Comparable<CounterRecord> {

    /**
     * XML attribute names shared by the XML-reading constructor and write; changing one changes
     * the format in both directions.
     */
    private static final @NonNull String ATTR_ACTIVITY = "activity";
    private static final @NonNull String ATTR_ACTIVITY_COLOR = "activity_color";
    private static final @NonNull String ATTR_ALIGNMENT = "alignment";
    private static final @NonNull String ATTR_ARG = "arg";
    private static final @NonNull String ATTR_AVERAGE_CORES = "average_cores";
    private static final @NonNull String ATTR_AVERAGE_SELECTION = "average_selection";
    /**
     * Splits a counter id into a prefix (group 1) and a suffix (group 2) that is either _cnt plus
     * digits or _ccnt, anchored at the end; for example "abc_cnt3" gives "abc" and "_cnt3", and
     * the greedy prefix makes "x_cnt1_cnt2" give "x_cnt1" and "_cnt2".
     */
    static final Pattern CNT_AND_CCNT_REGEX = Pattern.compile("(.+)(_cnt[0-9]+|_ccnt)$");
    private static final @NonNull String ATTR_CLASS = "class";
    private static final @NonNull String ATTR_CLUSTER = "cluster";
    private static final @NonNull String ATTR_COLOR = "color";
    private static final @NonNull String ATTR_CORES = "cores";
    private static final @NonNull String ATTR_COUNT = "count";
    private static final @NonNull String ATTR_COUNTER = "counter";
    private static final @NonNull String ATTR_DERIVED = "derived";
    private static final @NonNull String ATTR_DESCRIPTION = "description";
    private static final @NonNull String ATTR_DEVICE_INSTANCE = "device_instance";
    private static final @NonNull String ATTR_DISPLAY = "display";
    private static final @NonNull String ATTR_DYNAMIC = "dynamic";
    private static final @NonNull String ATTR_EVENT = "event";
    private static final @NonNull String ATTR_EXPRESSION = "expression";
    private static final @NonNull String ATTR_FROM_FTRACE = "from_ftrace";
    private static final @NonNull String ATTR_HIDE_BY_DEFAULT = "hide_by_default";
    private static final @NonNull String ATTR_HIGH_RESOLUTION = "high_resolution";
    private static final @NonNull String ATTR_IS_AVAILABLE_LIVE = "is_available_live";
    private static final @NonNull String ATTR_KEY = "key";
    private static final @NonNull String ATTR_METRIC = "metric";
    private static final @NonNull String ATTR_MODE = "mode";
    private static final @NonNull String ATTR_MULTIPLIER = "multiplier";
    private static final @NonNull String ATTR_NAME = "name";
    private static final @NonNull String ATTR_ORDER = "order";
    private static final @NonNull String ATTR_PER_CPU = "per_cpu";
    private static final @NonNull String ATTR_PERCENTAGE = "percentage";
    private static final @NonNull String ATTR_PROC = "proc";
    private static final @NonNull String ATTR_REGEX = "regex";
    private static final @NonNull String ATTR_RENDERING_TYPE = "rendering_type";
    private static final @NonNull String ATTR_SELECTED = "selected";
    private static final @NonNull String ATTR_SERIES_COMPOSITION = "series_composition";
    private static final @NonNull String ATTR_TITLE = "title";
    private static final @NonNull String ATTR_TRACEPOINT = "tracepoint";
    private static final @NonNull String ATTR_TYPE = "type";
    private static final @NonNull String ATTR_UNITS = "units";
    /**
     * Default used for description, units and additional aliases when the XML attribute is absent.
     */
    private static final @NonNull String EMPTY_STRING = "";

    /**
     * Child element name for channel descriptors, read by parseChannelsTag and written at the end
     * of write.
     */
    private static final @NonNull String TAG_CHANNEL = "channel-descriptor";

    /**
     * Holds the additional aliases as one pipe-separated attribute value.
     */
    private static final @NonNull String ATTR_ADDITIONAL_ALIAS = "additional-aliases";

    /**
     * Default for the live-availability flag: used as the field initializer, as the XML read
     * default, and as the value write omits.
     */
    private static final boolean IS_AVALIABLE_LIVE_DEFAULT = true;

    /**
     * Counter ids starting with this prefix are reported by isAtraceCounter.
     */
    public static final @NonNull String ATRACE_DYNAMIC_COUNTER_PREFIX = "atrace_dynamic_counter_";

    /**
     * Picks the SeriesAliasUtils overload by which location qualifier is present: a cluster number
     * first, then a device instance, else title and name alone. The assert expects at most one of
     * the two; with assertions disabled a cluster still wins and the instance is ignored.
     */
    public static @NonNull String getAlias(String title, String name, @Nullable Integer cluster,
            @Nullable String deviceInstance) {
        if (cluster != null) {
            assert (deviceInstance == null);
            return SeriesAliasUtils.createAlias(title, name, cluster.intValue());
        }
        else if (deviceInstance != null) {
            return SeriesAliasUtils.createAlias(title, name, deviceInstance);
        }
        return SeriesAliasUtils.createAlias(title, name);
    }

    /**
     * Loose text match: removes every run of characters outside 0-9, A-Z and a-z, lowercases, then
     * compares, treating null as empty. For example "CPU-Cycles" and "cpu cycles" both become
     * "cpucycles" and match, and null matches "--".
     */
    private static boolean counterTextEquals(@Nullable String a, @Nullable String b) {
        a = (a != null) ? a.replaceAll("[^0-9A-Za-z]+", "").toLowerCase() : "";
        b = (b != null) ? b.replaceAll("[^0-9A-Za-z]+", "").toLowerCase() : "";
        return a.contentEquals(b);
    }

    private String mArg;

    private boolean mAverageCores;
    private boolean mAverageSelection;
    /**
     * Set only through setChannel or copying; it takes part in equals but is neither read from nor
     * written to XML.
     */
    private int mChannel;

    private CounterClass mClass;
    /**
     * Null means no cluster; a non-null value takes precedence over mDeviceInstance when forming
     * aliases and title formats.
     */
    private Integer mCluster;

    private Integer mColor;
    /**
     * -1 means no core count; write emits the cores attribute only for positive values, and
     * getCores may raise it to 1.
     */
    private int mCores = -1;
    /**
     * Counter id; the XML constructor reads it from "counter" and falls back to "type", but write
     * emits it only as "type".
     */
    private @Nullable String mCounter;
    private boolean mDerived;

    private String mDescription;

    private DeviceType mDevice;
    private CounterDisplay mDisplay;
    private boolean mDynamic;
    /**
     * Null means no event; when set it is written in hexadecimal and compared exactly in stock
     * lookups.
     */
    private @Nullable Long mEvent = null;
    private int mEventCount;
    private String mExpression;
    private boolean mFromFtrace = false;
    private boolean mHideByDefault = false;
    private boolean mHighResolution;
    /**
     * Only ever turned on, through setIgnore; not serialized.
     */
    private boolean mIgnore;
    /**
     * Stripped, non-blank alias strings; the set removes duplicates and callers only get a
     * read-only view.
     */
    private @NonNull Set<@NonNull String> additionalAliases = new HashSet<>();

    private boolean mAlignmentSupported;
    /**
     * Starts as the shared immutable empty list; the XML constructor replaces it with an ArrayList
     * only when an activity1 attribute exists.
     */
    private @NonNull List<@NonNull String> mActivity = Collections.emptyList();
    private @NonNull TIntArrayList mActivityColor = new TIntArrayList();
    private boolean mIsAvailableLive = IS_AVALIABLE_LIVE_DEFAULT;
    /**
     * -1 means no key; write omits negative keys, and hashCode returns this value.
     */
    private int mKey = -1;
    private boolean mMetric;
    private @NonNull CounterMode mMode = CounterMode.SYSTEM_WIDE;
    private int order;
    private double mMultiplier = 1.0;
    private String mName;
    private boolean mPercentage;
    private @NonNull Ternary mProc = Ternary.MAYBE;
    private String mRegex;
    private GraphRenderingType mRenderingType;
    private boolean mSelected = true;
    private SeriesComposition mSeriesComposition;

    private String mTitle;

    private String mTracepoint;
    private String mUnits;

    private @Nullable String mDeviceInstance;

    /**
     * Null means no channel descriptors; parseChannelsTag returns null rather than an empty array,
     * and the setter sorts any array it stores.
     */
    private @NonNull ProcessingElementReference @Nullable [] channelDescriptions = null;

    /**
     * Sets no placeholder name or title and no class, rendering type or series composition; those
     * stay null until a setter runs.
     */
    public CounterRecord() {
    }

    /**
     * Plain copy that keeps the source's counter id and key.
     */
    public CounterRecord(CounterRecord counter) {
        this(counter, counter.mCounter, counter.mKey);
    }

    /**
     * Takes identity data (counter id, key, event, event count, cores, device) from the captured
     * record and descriptive and presentation settings from the stock counter definition.
     */
    public CounterRecord(CounterRecord capturedCounter, StockCounter stockCounter, String name) {
        this(capturedCounter.getCounter(), stockCounter.getTitle(), name, stockCounter.getDescription(), null, null,
                null, capturedCounter.getKey(), CounterClass.getCounterClass(stockCounter.getCounterClass()),
                CounterDisplay.getDisplay(stockCounter.getDisplay(),
                        CounterClass.getCounterClass(stockCounter.getCounterClass())),
                stockCounter.isAverageSelection(), stockCounter.getDeviceInstance());

        // The metric flag is true whenever the stock counter has metric properties, whatever they
        // contain.
        mMetric = stockCounter.getMetricProperties() != null;

        mAverageCores = stockCounter.isAverageCores();
        mDerived = stockCounter.isDerived();
        mProc = stockCounter.isProc();

        mEvent = capturedCounter.getEvent();
        mEventCount = capturedCounter.getEventCount();

        mPercentage = stockCounter.isPercentage();
        // The stock per-CPU flag maps to the two modes: true gives PER_CORE, false gives
        // SYSTEM_WIDE.
        mMode = stockCounter.isPerCPU() ? CounterMode.PER_CORE : CounterMode.SYSTEM_WIDE;

        mRenderingType = GraphRenderingType.get(stockCounter.getRenderingType());
        mSeriesComposition = SeriesComposition.get(stockCounter.getSeriesComposition());

        mUnits = stockCounter.getUnits();
        // An empty units string is stored as null; getUnits on the stock counter must not return
        // null here or length() throws.
        if (mUnits.length() == 0) {
            mUnits = null;
        }

        this.mMultiplier = stockCounter.getMultiplier();
        this.mCores = capturedCounter.getCores();

        this.mColor = stockCounter.getColor();
        this.mTracepoint = stockCounter.getTracepoint();
        this.mRegex = stockCounter.getRegex();
        this.mArg = stockCounter.getArg();
        this.mActivity = stockCounter.getActivity();
        this.mActivityColor = stockCounter.getActivityColor();
        // Relies on the chained constructor having set mCounter already; "ftrace_sched" gives
        // true, and a null id gives false.
        this.mFromFtrace = mCounter != null && mCounter.startsWith("ftrace_");

        // The device comes from the captured record, not from the stock definition.
        this.mDevice = capturedCounter.mDevice;
    }

    /**
     * Field-by-field copy with a new counter id and key. mActivity and mActivityColor are assigned
     * by reference, so the copy shares those lists with the source. channelDescriptions and
     * additionalAliases are not copied, so the new record starts with none.
     */
    public CounterRecord(CounterRecord counter, String counterName, int key) {
        this.mAlignmentSupported = counter.mAlignmentSupported;
        this.mAverageCores = counter.mAverageCores;
        this.mAverageSelection = counter.mAverageSelection;
        this.mClass = counter.mClass;
        this.mCluster = counter.mCluster;

        this.mColor = counter.mColor;
        this.mCounter = counterName;
        this.mDerived = counter.mDerived;
        this.mProc = counter.mProc;

        this.mDescription = counter.mDescription;
        this.mDevice = counter.mDevice;
        this.mDisplay = counter.mDisplay;
        this.mEvent = counter.mEvent;
        this.mEventCount = counter.mEventCount;
        this.mExpression = counter.mExpression;

        this.mHighResolution = counter.mHighResolution;

        this.mKey = key;
        this.mName = counter.mName;
        this.mPercentage = counter.mPercentage;
        this.mMode = counter.mMode;

        this.mRenderingType = counter.mRenderingType;
        this.mSelected = counter.mSelected;
        this.mSeriesComposition = counter.mSeriesComposition;

        this.mTitle = counter.mTitle;

        this.mUnits = counter.mUnits;
        this.mMultiplier = counter.mMultiplier;
        this.mChannel = counter.mChannel;
        this.mCores = counter.mCores;
        this.mRegex = counter.mRegex;
        this.mTracepoint = counter.mTracepoint;
        this.mArg = counter.mArg;
        this.mActivity = counter.mActivity;
        this.mActivityColor = counter.mActivityColor;

        this.mIgnore = counter.mIgnore;
        this.mFromFtrace = counter.mFromFtrace;
        this.mDynamic = counter.mDynamic;
        this.mHideByDefault = counter.mHideByDefault;
        this.mDeviceInstance = counter.mDeviceInstance;

        this.mMetric = counter.mMetric;
        this.mIsAvailableLive = counter.mIsAvailableLive;
        this.order = counter.order;
    }

    /**
     * Builds a record from a stock definition alone: its event, cores and cluster are used, and
     * the event count starts at zero.
     */
    public CounterRecord(StockCounter stockCounter, String counter, String name, int key) {
        this(counter, stockCounter.getTitle(), name, stockCounter.getDescription(), null, null, null, key,
                CounterClass.getCounterClass(stockCounter.getCounterClass()),
                CounterDisplay.getDisplay(stockCounter.getDisplay(),
                        CounterClass.getCounterClass(stockCounter.getCounterClass())),
                stockCounter.isAverageSelection(), stockCounter.getDeviceInstance());

        this.mMetric = stockCounter.getMetricProperties() != null;

        this.mAverageCores = stockCounter.isAverageCores();
        this.mDerived = stockCounter.isDerived();
        this.mProc = stockCounter.isProc();

        this.mEvent = stockCounter.getEvent();
        this.mEventCount = 0;

        this.mPercentage = stockCounter.isPercentage();
        this.mMode = stockCounter.isPerCPU() ? CounterMode.PER_CORE : CounterMode.SYSTEM_WIDE;

        this.mRenderingType = GraphRenderingType.get(stockCounter.getRenderingType());
        this.mSeriesComposition = SeriesComposition.get(stockCounter.getSeriesComposition());

        this.mUnits = stockCounter.getUnits();
        if (mUnits.length() == 0) {
            mUnits = null;
        }

        this.mMultiplier = stockCounter.getMultiplier();
        this.mCores = stockCounter.getCores();

        this.mColor = stockCounter.getColor();
        this.mTracepoint = stockCounter.getTracepoint();
        this.mRegex = stockCounter.getRegex();
        this.mArg = stockCounter.getArg();
        this.mActivity = stockCounter.getActivity();
        this.mActivityColor = stockCounter.getActivityColor();
        this.mFromFtrace = mCounter != null && mCounter.startsWith("ftrace_");

        // The pair's second value is the cluster number; a null pair leaves the record without a
        // cluster.
        final ObjIntPair<String> cp = stockCounter.getClusterProperties(true);
        this.mCluster = (cp != null) ? cp.second : null;
    }

    /**
     * Base constructor for the other argument-based constructors. Class, rendering type and series
     * composition are still null at this point in every case, so the three checks below always
     * install the defaults.
     */
    public CounterRecord(String counter, String title, String name, String description, String deviceInstance) {
        this.mCounter = counter;
        this.mDescription = description;
        this.mDeviceInstance = deviceInstance;
        this.mName = name;
        this.mMetric = false;

        // A name that BasicTextFilter judges empty is replaced by the UNNAMED message, and an
        // empty title by UNTITLED, so later string building sees placeholders there, not null.
        if (BasicTextFilter.isEmpty(mName)) {
            mName = ModelMessages.UNNAMED;
        }

        this.mTitle = title;

        if (BasicTextFilter.isEmpty(mTitle)) {
            mTitle = ModelMessages.UNTITLED;
        }

        if (mClass == null) {
            mClass = CounterClass.DELTA;
        }
        if (mRenderingType == null) {
            mRenderingType = GraphRenderingType.DEFAULT;
        }
        if (mSeriesComposition == null) {
            mSeriesComposition = SeriesComposition.DEFAULT;
        }
    }

    public CounterRecord(String counter, String title, String name, String description, String deviceInstance,
            int key) {
        this(counter, title, name, description, deviceInstance);
        mKey = key;
    }

    public CounterRecord(String counter, String title, String name, String description, String deviceInstance, int key,
            @NonNull DeviceType deviceType) {
        this(counter, title, name, description, deviceInstance);
        mKey = key;
        mDevice = deviceType;
    }

    /**
     * The primitive event is boxed, so the record always has a non-null event here.
     */
    public CounterRecord(String counter, String title, String name, String description, String deviceInstance,
            long event, int key) {
        this(counter, title, name, description, deviceInstance, key);
        mEvent = event;
    }

    /**
     * Full-argument form: it chains through the private constructor with a null expression, then
     * overwrites mode, multiplier, composition, rendering type and the remaining flags, replacing
     * the defaults the base constructor set.
     */
    public CounterRecord(String counter, String title, String name, String description, String units, Integer color,
            int key, CounterClass cclass, CounterDisplay display,
            boolean averageSelection, @NonNull CounterMode mode, double multiplier,
            SeriesComposition seriesComposition, GraphRenderingType renderingType, boolean averageCores,
            boolean percentage, @NonNull List<@NonNull String> activity, @NonNull TIntArrayList activityColor, int cores,
            boolean fromFtrace, boolean dynamic, @NonNull Ternary proc, String deviceInstance) {
        this(counter, title, name, description, units, null, color, key, cclass, display, averageSelection,
                deviceInstance);
        this.mMode = mode;
        this.mMultiplier = multiplier;
        this.mSeriesComposition = seriesComposition;
        this.mRenderingType = renderingType;
        this.mAverageCores = averageCores;
        this.mPercentage = percentage;
        this.mActivity = activity;
        this.mActivityColor = activityColor;
        this.mCores = cores;
        this.mFromFtrace = fromFtrace;
        this.mProc = proc;
        this.mDynamic = dynamic;
    }

    /**
     * XML form that uses parseChannelsTag, which rebinds channel descriptors to the record's
     * device type.
     */
    public CounterRecord(XMLParser in) throws IOException, BadXmlException {
        this(in, CounterRecord::parseChannelsTag);
    }

    /**
     * Walks the child tags of the current element. Each channel-descriptor becomes a
     * ProcessingElementReference; if its device type differs from the record's, it is rebuilt with
     * the record's type, keeping vmUID and deviceNumber. Other children are skipped.
     */
    private static @NonNull ProcessingElementReference @Nullable [] parseChannelsTag(@NonNull XMLParser in,
            @NonNull DeviceType deviceType) throws IOException {
        List<@NonNull ProcessingElementReference> channelDescriptors = new ArrayList<>();
        // The marker is captured before the loop so that nextTag stops at the end of this element
        // and does not read into its siblings.
        final String marker = in.getMarker();

        String tag;
        while ((tag = in.nextTag(marker)) != null) {
            if (TAG_CHANNEL.equals(tag)) {
                ProcessingElementReference peReference = new ProcessingElementReference(in);
                if (!peReference.deviceType.equals(deviceType)) {
                    peReference = ProcessingElementReference.create(deviceType, peReference.vmUID,
                            peReference.deviceNumber);
                }
                assert (peReference.deviceType.equals(deviceType));
                channelDescriptors.add(peReference);
            }
            else {
                in.skip();
            }
        }

        // Returns null when no descriptors were found, never an empty array.
        return (channelDescriptors.isEmpty()) ? null
                : channelDescriptors.toArray(new ProcessingElementReference[channelDescriptors.size()]);
    }

    /**
     * Reads every attribute first, then hands the parser to channelDescriptionsParser for child
     * elements, passing the device type read here. A CONSTANT-class record without both a mode and
     * a device type is rejected with BadXmlException.
     */
    public CounterRecord(XMLParser in,
            @NonNull IThrowingBiFunction<@NonNull XMLParser, @NonNull DeviceType, @NonNull ProcessingElementReference @Nullable [], IOException> channelDescriptionsParser)
            throws IOException, BadXmlException {
        mAlignmentSupported = in.isAttributeSet(ATTR_ALIGNMENT, false);
        mAverageCores = in.isAttributeSet(ATTR_AVERAGE_CORES, false);
        mAverageSelection = in.isAttributeSet(ATTR_AVERAGE_SELECTION, false);
        // An absent cluster attribute leaves mCluster null, distinct from cluster 0.
        if (in.hasAttribute(ATTR_CLUSTER)) {
            mCluster = in.getIntegerAttribute(ATTR_CLUSTER);
        }
        // An absent colour stays null, which write relies on to omit the attribute.
        mColor = in.hasAttribute(ATTR_COLOR) ? Integer.valueOf(in.getIntegerAttribute(ATTR_COLOR, 0)) : null;

        mCounter = in.getAttribute(ATTR_COUNTER);
        // An absent or empty "counter" attribute falls back to "type", which is the name write
        // uses.
        if (mCounter == null || mCounter.isEmpty()) {
            mCounter = in.getAttribute(ATTR_TYPE);
        }

        mDerived = in.isAttributeSet(ATTR_DERIVED, false);
        mProc = in.getAttribute(ATTR_PROC, Ternary.MAYBE);
        mDescription = in.getAttribute(ATTR_DESCRIPTION, EMPTY_STRING);
        mDeviceInstance = in.getAttribute(ATTR_DEVICE_INSTANCE);
        mClass = CounterClass.getCounterClass(in.getAttribute(ATTR_CLASS));
        mDisplay = CounterDisplay.getDisplay(in.getAttribute(ATTR_DISPLAY), mClass);
        mUnits = in.getAttribute(ATTR_UNITS, EMPTY_STRING);
        mMultiplier = in.getDoubleAttribute(ATTR_MULTIPLIER, 1d);

        mEvent = in.hasAttribute(ATTR_EVENT) ? in.getLongAttribute(ATTR_EVENT) : null;
        mEventCount = in.getIntegerAttribute(ATTR_COUNT, 0);
        mExpression = in.getAttribute(ATTR_EXPRESSION);

        mHighResolution = in.isAttributeSet(ATTR_HIGH_RESOLUTION, false);
        // A missing key reads as -1, matching write's rule of omitting negative keys.
        mKey = in.getIntegerAttribute(ATTR_KEY, -1);

        mName = in.getAttribute(ATTR_NAME);

        mPercentage = in.isAttributeSet(ATTR_PERCENTAGE, false);
        mRenderingType = GraphRenderingType.get(in.getAttribute(ATTR_RENDERING_TYPE));
        mSelected = in.isAttributeSet(ATTR_SELECTED, true);
        mSeriesComposition = SeriesComposition.get(in.getAttribute(ATTR_SERIES_COMPOSITION));
        mTitle = in.getAttribute(ATTR_TITLE);
        mRegex = in.getAttribute(ATTR_REGEX);

        mTracepoint = in.getAttribute(ATTR_TRACEPOINT);
        mArg = in.getAttribute(ATTR_ARG);
        order = in.getIntegerAttribute(ATTR_ORDER);

        mFromFtrace = in.isAttributeSet(ATTR_FROM_FTRACE, false);
        mDynamic = in.isAttributeSet(ATTR_DYNAMIC, false);

        mIsAvailableLive = in.isAttributeSet(ATTR_IS_AVAILABLE_LIVE, IS_AVALIABLE_LIVE_DEFAULT);
        mMetric = in.isAttributeSet(ATTR_METRIC);

        // The per_cpu flag feeds the mode lookup directly and DeviceType.read as its negation.
        final boolean perCPU = in.isAttributeSet(ATTR_PER_CPU, false);

        final CounterMode mode = CounterMode.read(in.getAttribute(ATTR_MODE), perCPU);

        final DeviceType deviceType = DeviceType.read(in, !perCPU);
        mDevice = deviceType;

        // For example class "constant" with no mode attribute and no per_cpu flag fails here when
        // CounterMode.read yields null.
        if (CounterClass.CONSTANT.equals(mClass)) {
            if (mode == null || mDevice == null) {
                throw new BadXmlException("Class is constant but either mode or device was not present");
            }
        }

        // Constant counters are always hidden by default, whatever the hide_by_default attribute
        // says.
        mHideByDefault = (CounterClass.CONSTANT.equals(mClass) || in.isAttributeSet(ATTR_HIDE_BY_DEFAULT, false));
        // A null mode from CounterMode.read becomes SYSTEM_WIDE only after the constant-class
        // check has seen it.
        mMode = (mode != null) ? mode : CounterMode.SYSTEM_WIDE;

        // activity counters default to a single core when no cores attribute is given
        mCores = in.getIntegerAttribute(ATTR_CORES, CounterClass.ACTIVITY.equals(mClass) ? 1 : -1);

        // Activity names are numbered from 1 and read until the first missing index, so activity1,
        // activity2 and activity4 give two entries. The list is replaced only when activity1
        // exists, so the shared immutable empty list is never added to.
        int activityId = 1;
        if (in.hasAttribute(ATTR_ACTIVITY + 1)) {
            mActivity = new ArrayList<>();
        }
        while (in.hasAttribute(ATTR_ACTIVITY + activityId)) {
            mActivity.add(in.getAttribute(ATTR_ACTIVITY + activityId, "#" + activityId));
            activityId++;
        }
        activityId = 1;
        // Colours follow the same numbering and are appended to the TIntArrayList from the field
        // initializer; their count can differ from the number of names.
        while (in.hasAttribute(ATTR_ACTIVITY_COLOR + activityId)) {
            mActivityColor.add(in.getIntegerAttribute(ATTR_ACTIVITY_COLOR + activityId));
            activityId++;
        }
        // Splits on '|', drops blank pieces and strips the rest; for example " a | |b" gives {"a",
        // "b"}, and an absent attribute gives an empty set.
        additionalAliases = Arrays.stream(in.getAttribute(ATTR_ADDITIONAL_ALIAS, EMPTY_STRING).split("\\|"))
                .filter(s -> !s.isBlank()).map(String::strip).collect(Collectors.toCollection(HashSet::new));

        // Runs last because it needs the device type read above.
        channelDescriptions = channelDescriptionsParser.apply(in, deviceType);
    }

    /**
     * Shared by the stock-based and full-argument constructors. cclass must be non-null because
     * isConstant is called on it. mHideByDefault is still false from its initializer here, so the
     * result equals cclass.isConstant().
     */
    private CounterRecord(String counter, String title, String name, String description, String units,
            String expression, Integer color, int key, CounterClass cclass,
            CounterDisplay display, boolean averageSelection, String deviceInstance) {
        this(counter, title, name, description, deviceInstance);
        this.mUnits = units;
        this.mExpression = expression;
        this.mColor = color;
        this.mClass = cclass;
        this.mDisplay = display;
        this.mKey = key;
        this.mAverageSelection = averageSelection;
        this.mHideByDefault = cclass.isConstant() || mHideByDefault;
    }

    /**
     * Orders by order, then title format, name and activity class as SeriesComparator decides; the
     * cluster-aware title format keeps per-cluster series apart.
     */
    @Override
    public int compareTo(CounterRecord that) {
        return SeriesComparator.compareSeries(getOrder(), getTitleFormat(), getName(),
                getCounterClass().isActivity(), that.getOrder(), that.getTitleFormat(), that.getName(),
                that.getCounterClass().isActivity());
    }

    /**
     * Compares every field except order, channelDescriptions and additionalAliases. The multiplier
     * is compared by bit pattern, so NaN equals NaN but 0.0 differs from -0.0.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CounterRecord other = (CounterRecord) obj;
        if (mMetric != other.mMetric) {
            return false;
        }
        if (!mActivity.equals(other.mActivity)) {
            return false;
        }
        if (!mActivityColor.equals(other.mActivityColor)) {
            return false;
        }
        if (mAlignmentSupported != other.mAlignmentSupported) {
            return false;
        }
        if (!Objects.equals(mArg, other.mArg)) {
            return false;
        }
        if (mAverageCores != other.mAverageCores) {
            return false;
        }
        if (mAverageSelection != other.mAverageSelection) {
            return false;
        }
        if (mChannel != other.mChannel) {
            return false;
        }
        if (mClass != other.mClass) {
            return false;
        }
        if (!Objects.equals(mCluster, other.mCluster)) {
            return false;
        }
        if (!Objects.equals(mColor, other.mColor)) {
            return false;
        }
        if (mCores != other.mCores) {
            return false;
        }
        // A null counter id equals only another null id.
        if (mCounter == null) {
            if (other.mCounter != null) {
                return false;
            }
        }
        else if (!mCounter.equals(other.mCounter)) {
            return false;
        }
        if (mDerived != other.mDerived) {
            return false;
        }
        if (!Objects.equals(mDescription, other.mDescription)) {
            return false;
        }
        if (!Objects.equals(mDevice, other.mDevice)) {
            return false;
        }
        if (!NullChecking.equalsNullable(mDeviceInstance, other.mDeviceInstance)) {
            return false;
        }
        if (mDisplay != other.mDisplay) {
            return false;
        }
        if (mDynamic != other.mDynamic) {
            return false;
        }
        if (!NullChecking.equalsNullable(mEvent, other.mEvent)) {
            return false;
        }
        if (mEventCount != other.mEventCount) {
            return false;
        }
        if (!Objects.equals(mExpression, other.mExpression)) {
            return false;
        }
        if (mFromFtrace != other.mFromFtrace) {
            return false;
        }
        if (mHideByDefault != other.mHideByDefault) {
            return false;
        }
        if (mHighResolution != other.mHighResolution) {
            return false;
        }
        if (mIgnore != other.mIgnore) {
            return false;
        }
        if (mIsAvailableLive != other.mIsAvailableLive) {
            return false;
        }
        if (mKey != other.mKey) {
            return false;
        }
        if (Double.doubleToLongBits(mMultiplier) != Double.doubleToLongBits(other.mMultiplier)) {
            return false;
        }
        if (!Objects.equals(mName, other.mName)) {
            return false;
        }
        if (mMode != other.mMode) {
            return false;
        }
        if (mPercentage != other.mPercentage) {
            return false;
        }
        if (mProc != other.mProc) {
            return false;
        }
        if (!Objects.equals(mRegex, other.mRegex)) {
            return false;
        }
        if (mRenderingType != other.mRenderingType) {
            return false;
        }
        if (mSelected != other.mSelected) {
            return false;
        }
        if (mSeriesComposition != other.mSeriesComposition) {
            return false;
        }
        if (!Objects.equals(mTitle, other.mTitle)) {
            return false;
        }
        if (!Objects.equals(mTracepoint, other.mTracepoint)) {
            return false;
        }
        if (!Objects.equals(mUnits, other.mUnits)) {
            return false;
        }
        return true;
    }

    /**
     * @return the mActivity
     */
    public @NonNull List<@NonNull String> getActivity() {
        return mActivity;
    }

    /**
     * @return the mActivityColor
     */
    public @NonNull TIntArrayList getActivityColor() {
        return mActivityColor;
    }

    /**
     * @return the alias of this {@link CounterRecord}.
     */
    public @NonNull String getAlias() {
        return getAlias(false);
    }

    /**
     * Passing true drops the cluster, so the alias falls through to the device instance or to
     * title and name alone. The raw title is used, not getTitle, so the instance is not added
     * twice.
     */
    public @NonNull String getAlias(boolean ignoreCluster) {
        return getAlias(mTitle, mName, ignoreCluster ? null : getCluster(), mDeviceInstance);
    }

    public String getArg() {
        return mArg;
    }

    public int getChannel() {
        return mChannel;
    }

    public @NonNull ProcessingElementReference @Nullable [] getChannelDescriptions() {
        return channelDescriptions;
    }

    public Integer getCluster() {
        return mCluster;
    }

    public @Nullable Integer getColor() {
        return mColor;
    }

    /**
     * On devices that support multiple cores the stored count is raised to at least 1, so the
     * unset value -1 reads as 1; elsewhere -1 is returned unchanged.
     */
    public int getCores() {
        @Nullable
        final DeviceType device = mDevice;
        if (device != null && device.supportsMultipleCores()) {
            return Math.max(1, mCores);
        }
        return mCores;
    }

    public String getCounter() {
        return mCounter;
    }

    public CounterClass getCounterClass() {
        return mClass;
    }

    public String getDescription() {
        return mDescription;
    }

    public @Nullable DeviceType getDeviceType() {
        return mDevice;
    }

    /**
     * A stored device type wins. Otherwise PER_CORE with a positive raw core count gives CPU and
     * everything else gives SYSTEM_WIDE; for example PER_CORE with mCores -1 and no device gives
     * SYSTEM_WIDE. The raw mCores is used here, not getCores.
     */
    public @NonNull DeviceType getDeviceTypeOrDefault() {
        final DeviceType defaultType;
        switch (mMode) {
        case PER_CORE:
            defaultType = (mCores > 0) ? DeviceType.CPU : DeviceType.SYSTEM_WIDE;
            break;
        case SYSTEM_WIDE:
            defaultType = DeviceType.SYSTEM_WIDE;
            break;
        // Only the two known modes are handled; any other CounterMode constant makes this method
        // and isPerCPU throw AssertionError.
        default:
            throw new AssertionError("Invalid CounterMode: " + mMode);
        }
        return NullChecking.neverNullOr(mDevice, defaultType);
    }

    public @NonNull CounterDisplay getDisplay() {
        return NullChecking.neverNullOr(mDisplay, CounterDisplay.getDefault());
    }

    public @Nullable Long getEvent() {
        return mEvent;
    }

    public int getEventCount() {
        return mEventCount;
    }

    /**
     * Builds a reference from the alias and does not return mExpression, which only equals and
     * write use.
     */
    public @NonNull String getExpression() {
        return "$" + getAlias();
    }

    public int getKey() {
        return mKey;
    }

    public double getMultiplier() {
        return mMultiplier;
    }

    public String getName() {
        return mName;
    }

    public CounterMode getMode() {
        return mMode;
    }

    public String getRegex() {
        return mRegex;
    }

    public GraphRenderingType getRenderingType() {
        return mRenderingType;
    }

    public SeriesComposition getSeriesComposition() {
        return mSeriesComposition;
    }

    /**
     * Appends the device instance in parentheses, so title "GPU" and instance "1" give "GPU (1)".
     * The assert expects no cluster alongside an instance.
     */
    public String getTitle() {
        final String mDeviceInstance = this.mDeviceInstance;
        if (mDeviceInstance == null) {
            return mTitle;
        }
        assert (mCluster == null);
        return String.format("%s (%s)", mTitle, mDeviceInstance);
    }

    /**
     * With a cluster, the raw title is followed by the cluster title id from
     * VariableReplacerConstants; without one it falls back to getTitle, which may add a device
     * instance.
     */
    public String getTitleFormat() {
        final @Nullable Integer cluster = getCluster();
        if (cluster == null) {
            return getTitle();
        }
        assert (mDeviceInstance == null);
        return String.format("%s%s", mTitle, VariableReplacerConstants.clusterTitleId(cluster.intValue()));
    }

    public String getTracepoint() {
        return mTracepoint;
    }

    /**
     * Joins counter id, title with any cluster variable id, and name with '|'; counter "c", title
     * "T", name "N" and no cluster give "c|T|N", and a null counter id gives "T|N".
     */
    public @NonNull String getUniqueAtraceKey() {
        final StringBuilder result = new StringBuilder();
        if (mCounter != null) {
            result.append(mCounter).append('|');
        }
        result.append(mTitle);
        final @Nullable Integer cluster = mCluster;
        if (cluster != null) {
            result.append(VariableReplacerConstants.clusterVarId(cluster.intValue()));
        }
        result.append('|').append(mName);
        return result.toString();
    }

    public String getUnits() {
        return mUnits;
    }

    @Override
    public int hashCode() {
        // equals compares mKey, so equal records always hash alike; records that differ only in
        // other fields share a bucket.
        return mKey;
    }

    public boolean hideByDefault() {
        return mHideByDefault;
    }

    public boolean ignore() {
        return mIgnore;
    }

    public boolean isAlignmentSupported() {
        return mAlignmentSupported;
    }

    public boolean isAvailableLive() {
        return mIsAvailableLive;
    }

    public boolean isAverageCores() {
        return mAverageCores;
    }

    public boolean isAverageSelection() {
        return mAverageSelection;
    }

    /**
     * Passes getTitle, so a device instance suffix is part of what ActivityChartUtils sees.
     */
    public boolean isCPUActivitySystem() {
        return ActivityChartUtils.isCPUActivitySystem(getTitle(), getName());
    }

    public boolean isCPUActivityUser() {
        return ActivityChartUtils.isCPUActivityUser(getTitle(), getName());
    }

    public boolean isDerived() {
        return mDerived;
    }

    public boolean isDynamic() {
        return mDynamic;
    }

    public boolean isFromFtrace() {
        return mFromFtrace;
    }

    public boolean isMetric() {
        return mMetric;
    }

    /**
     * Chooses a lookup name by device. A CPU counter whose id ends in _cntN or _ccnt has its
     * prefix replaced by a known counter-set name, and a GPU counter uses its id as is. Any other
     * case, including a CPU id without such a suffix, returns true without a lookup. A found stock
     * counter must then match on title, name, description and device instance by loose text
     * comparison, and on event exactly.
     */
    public boolean isInStockCounterMap(@NonNull Map<@NonNull String, @NonNull String> idToCounterSetMap,
            @NonNull BiFunction<@NonNull String, @Nullable Long, @Nullable StockCounter> mapLookup) {
        final @NonNull String counterNameToUse;
        // The matcher is built before the device check, so mCounter must be non-null even for
        // devices that skip the lookup; mDevice must also be non-null.
        final @NonNull Matcher matcher = CNT_AND_CCNT_REGEX.matcher(mCounter);
        if (mDevice.isCPU() && matcher.matches()) {
            // Replace the counter prefix with its counter set name, if one is known
            final @NonNull String prefix = NullChecking.neverNull(matcher.group(1));
            final @NonNull String suffix = NullChecking.neverNull(matcher.group(2));
            final @Nullable String counterSet = idToCounterSetMap.get(prefix);
            if (counterSet != null) {
                // For example prefix "abc" mapped to "SetX" with suffix "_cnt0" gives "SetX_cnt0".
                counterNameToUse = String.format("%s%s", counterSet, suffix);
            }
            else {
                counterNameToUse = NullChecking.neverNull(mCounter);
            }

        }
        else if (mDevice.isGPU()) {
            // Do default counter name comparison
            counterNameToUse = NullChecking.neverNull(mCounter);
        }
        else {
            return true;
        }
        // The event is passed along so the lookup can tell apart stock counters that share a name.
        final StockCounter stockCounter = mapLookup.apply(counterNameToUse, mEvent);

        if (stockCounter == null) {
            return false;
        }
        else if (counterTextEquals(mTitle, stockCounter.getTitle())
                && counterTextEquals(mName, stockCounter.getName())
                && counterTextEquals(mDescription, stockCounter.getDescription())
                && NullChecking.equalsNullable(mEvent, stockCounter.getEvent())
                && counterTextEquals(mDeviceInstance, stockCounter.getDeviceInstance())) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Adapts a plain map: TargetCounter.find locates the entry, and its getDerivedFrom result, or
     * null when find returns null, is the stock counter compared.
     */
    public boolean isInStockCounterMap(@NonNull Map<String, StockCounter> stockCounterMap,
            @NonNull Map<@NonNull String, @NonNull String> idToCounterSetMap) {
        return isInStockCounterMap(idToCounterSetMap,
                (counter, event) -> NullChecking.applyIfNonNull(TargetCounter.find(stockCounterMap, counter, event),
                        TargetCounter::getDerivedFrom));
    }

    // Whether this counter is the "Memory" / "Used" counter
    public boolean isMemoryUsed() {
        // Case-sensitive exact match on the raw title and name, so a device instance or cluster on
        // the record does not affect it.
        if ("Memory".contentEquals(mTitle) && "Used".contentEquals(mName)) {
            return true;
        }
        return false;
    }

    public boolean isPercentage() {
        return mPercentage;
    }

    public boolean isPerCPU() {
        switch (mMode) {
        case PER_CORE:
            return true;
        case SYSTEM_WIDE:
            return false;
        default:
            throw new AssertionError("Invalid CounterMode: " + mMode);
        }
    }

    public @NonNull Ternary isProc() {
        return mProc;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setAlignmentSupported(boolean supported) {
        mAlignmentSupported = supported;
    }

    public void setAverageCores(boolean averageCores) {
        mAverageCores = averageCores;
    }

    public void setAverageSelection(boolean averageSelection) {
        mAverageSelection = averageSelection;
    }

    public void setChannel(int channel) {
        mChannel = channel;
    }

    /**
     * The array is stored and sorted in place by natural order, not copied, so the caller's array
     * is reordered; null clears the descriptors.
     */
    public void setChannelDescriptions(@NonNull ProcessingElementReference @Nullable [] channelDescriptions) {
        this.channelDescriptions = channelDescriptions;
        if (this.channelDescriptions != null) {
            Arrays.sort(this.channelDescriptions, Comparator.naturalOrder());
        }
    }

    public void setCluster(Integer cluster) {
        mCluster = cluster;
    }

    public void setColor(@Nullable Integer color) {
        mColor = color;
    }

    public void setCores(int cores) {
        mCores = cores;
    }

    public void setCounter(String counter) {
        mCounter = counter;
    }

    public void setCounterClass(CounterClass counterClass) {
        mClass = counterClass;
    }

    public void setDerived(boolean derived) {
        mDerived = derived;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDeviceType(DeviceType device) {
        mDevice = device;
    }

    public void setDisplay(CounterDisplay display) {
        mDisplay = display;
    }

    public void setDynamic(boolean dynamic) {
        mDynamic = dynamic;
    }

    public void setEventCount(int eventCount) {
        mEventCount = eventCount;
    }

    public void setFromFtrace(boolean fromFtrace) {
        mFromFtrace = fromFtrace;
    }

    public void setHideByDefault(boolean hideByDefault) {
        mHideByDefault = hideByDefault;
    }

    /**
     * One-way: there is no setter that clears the flag.
     */
    public void setIgnore() {
        mIgnore = true;
    }

    public void setIsAvailableLive(boolean isAvailableLive) {
        mIsAvailableLive = isAvailableLive;
    }

    public void setKey(int key) {
        mKey = key;
    }

    public void setMode(@NonNull CounterMode mode) {
        mMode = mode;
    }

    public void setMultiplier(double multiplier) {
        mMultiplier = multiplier;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPercentage(boolean percentage) {
        mPercentage = percentage;
    }

    public void setProc(@NonNull Ternary isProc) {
        mProc = isProc;
    }

    public void setRenderingType(GraphRenderingType renderingType) {
        mRenderingType = renderingType;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public void setSeriesComposition(SeriesComposition seriesComposition) {
        mSeriesComposition = seriesComposition;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTracepoint(String tracepoint) {
        mTracepoint = tracepoint;
    }

    public void setUnits(String units) {
        mUnits = units;
    }

    /**
     * Debug form, for example 5 (c) 'T'.'N' :: 'desc' / false / DELTA.
     */
    @Override
    public String toString() {
        return String.format("%d (%s) '%s'.'%s' :: '%s' / %s / %s", mKey, mCounter, mTitle, mName, mDescription,
                mDynamic, mClass);
    }

    /**
     * Writes every attribute and uses the stored core count.
     */
    public void write(XMLGenerator xml) throws IOException {
        write(xml, true);
    }

    /**
     * Passing false writes only identity attributes, unless the class is CONSTANT.
     */
    public void write(XMLGenerator xml, boolean writeEventProperties) throws IOException {
        write(xml, writeEventProperties, mCores);
    }

    /**
     * Overrides the core count written, leaving the stored value unchanged.
     */
    public void write(XMLGenerator xml, int cores) throws IOException {
        write(xml, true, cores);
    }

    /**
     * Identity attributes (key, type, event, count, cores, metric) are always written; descriptive
     * ones only when asked for or for constant counters. Most attributes equal to their read
     * defaults are omitted, so reading back gives the same values.
     */
    private void write(XMLGenerator xml, boolean writeEventProperties, int cores) throws IOException {
        if (mKey >= 0) {
            // Written in lowercase hex, so key 26 becomes "0x1a".
            xml.addAttribute(ATTR_KEY, "0x" + Integer.toHexString(mKey));
        }

        xml.addAttributeNotEmpty(ATTR_TYPE, mCounter);

        if (mEvent != null) {
            xml.addAttribute(ATTR_EVENT, "0x" + Long.toHexString(mEvent));
        }

        xml.addAttributeNot(ATTR_COUNT, mEventCount, 0);
        // Non-positive counts are omitted, so -1 reads back as -1, or as 1 for activity counters.
        if (cores > 0) {
            xml.addAttribute(ATTR_CORES, cores);
        }

        xml.addAttributeNot(ATTR_METRIC, mMetric, false);

        // Constant counters always carry their mode and device, which the XML constructor requires
        // for that class.
        if (writeEventProperties || CounterClass.CONSTANT.equals(mClass)) {
            xml.addAttributeNotEmpty(ATTR_TITLE, mTitle);
            xml.addAttributeNotEmpty(ATTR_NAME, mName);
            xml.addAttributeNotEmpty(ATTR_DESCRIPTION, mDescription);
            if (mDeviceInstance != null) {
                xml.addAttributeNotEmpty(ATTR_DEVICE_INSTANCE, mDeviceInstance);
            }

            if (mColor != null) {
                // Always eight uppercase hex digits: 0xFF0000 becomes "0x00FF0000", and a negative
                // colour such as -1 becomes "0xFFFFFFFF".
                xml.addAttribute(ATTR_COLOR, String.format("0x%08X", mColor));
            }

            if (mCluster != null) {
                xml.addAttribute(ATTR_CLUSTER, mCluster.intValue());
            }

            xml.addAttributeNot(ATTR_ALIGNMENT, mAlignmentSupported, false);
            xml.addAttributeNotEmpty(ATTR_CLASS, mClass != null ? mClass.toString() : null);

            if (mDevice != null) {
                mDevice.write(xml);
            }
            xml.addAttributeNotEmpty(ATTR_DISPLAY, mDisplay != null ? mDisplay.toString() : null);
            xml.addAttributeNotEmpty(ATTR_UNITS, mUnits);
            // Omitted only when exactly 1.0, which is the read default.
            if (Double.compare(mMultiplier, 1.0) != 0) {
                xml.addAttribute(ATTR_MULTIPLIER, mMultiplier);
            }

            xml.addAttributeNotEmpty(ATTR_EXPRESSION, mExpression);
            xml.addAttributeNot(ATTR_AVERAGE_CORES, mAverageCores, false);
            xml.addAttributeNot(ATTR_AVERAGE_SELECTION, mAverageSelection, false);
            xml.addAttributeNot(ATTR_PERCENTAGE, mPercentage, false);
            xml.addAttributeNot(ATTR_DERIVED, mDerived, false);
            xml.addAttributeNot(ATTR_HIDE_BY_DEFAULT, mHideByDefault, false);
            xml.addAttributeNot(ATTR_IS_AVAILABLE_LIVE, mIsAvailableLive, true);
            xml.addAttributeNot(ATTR_PROC, mProc, Ternary.MAYBE);

            // Rendering type and series composition are dereferenced without a null check, so they
            // must be set; the base constructor installs defaults for both.
            xml.addAttributeNotEmpty(ATTR_RENDERING_TYPE, mRenderingType.toString());

            xml.addAttributeNotEmpty(ATTR_SERIES_COMPOSITION, mSeriesComposition.toString());
            xml.addAttributeNot(ATTR_HIGH_RESOLUTION, mHighResolution, false);
            xml.addAttributeNotEmpty(ATTR_MODE, mMode.xmlValue);
            xml.addAttributeNot(ATTR_FROM_FTRACE, mFromFtrace, false);
            xml.addAttributeNot(ATTR_DYNAMIC, mDynamic, false);
            xml.addAttributeNot(ATTR_SELECTED, mSelected, true);
            xml.addAttributeNotEmpty(ATTR_REGEX, mRegex);
            xml.addAttributeNotEmpty(ATTR_TRACEPOINT, mTracepoint);
            xml.addAttributeNotEmpty(ATTR_ARG, mArg);

            xml.addAttributeNot(ATTR_ORDER, order, 0);

            // Indices start at 1 to mirror the read loop; each entry is written even if empty.
            for (int i = 0; i < mActivity.size(); i++) {
                xml.addAttribute(ATTR_ACTIVITY + (i + 1), mActivity.get(i));
            }
            for (int i = 0; i < mActivityColor.size(); i++) {
                // Activity colours use unpadded lowercase hex, unlike the colour attribute.
                xml.addAttribute(ATTR_ACTIVITY_COLOR + (i + 1), "0x" + Integer.toHexString(mActivityColor.get(i)));
            }

            if (!additionalAliases.isEmpty()) {
                // Joined with '|' in the set's iteration order, which HashSet does not fix;
                // reading splits on the same character.
                xml.addAttribute(ATTR_ADDITIONAL_ALIAS,
                        additionalAliases.stream().collect(Collectors.joining("|")));
            }
        }

        @NonNull
        final ProcessingElementReference @Nullable [] channelDescriptions = this.channelDescriptions;
        // Descriptors are written as child elements after all attributes, whatever
        // writeEventProperties says.
        if (channelDescriptions != null && channelDescriptions.length > 0) {
            for (ProcessingElementReference peReference : channelDescriptions) {
                xml.startEmptyTag(TAG_CHANNEL);
                peReference.write(xml);
            }
        }
    }

    public boolean isAtraceCounter() {
        if (mCounter != null && mCounter.startsWith(ATRACE_DYNAMIC_COUNTER_PREFIX)) {
            return true;
        }
        return false;
    }

    /**
     * Three ways to qualify: proc TRUE; proc MAYBE with per-core mode, a non-absolute class and a
     * CPU device; or an activity class on a GPU device. With proc FALSE only the third applies;
     * for example a PER_CORE delta counter with proc MAYBE and a CPU device qualifies.
     */
    public boolean isSourceFilterable() {
        return isProc() == Ternary.TRUE
                || ((isProc() == Ternary.MAYBE) && isPerCPU() && !getCounterClass().isAbsolute()
                        && getDeviceTypeOrDefault().isCPU())
                || (getCounterClass().isActivity() && getDeviceTypeOrDefault().isGPU());
    }

    /**
     * @return the order
     */
    public int getOrder() {
        return order;
    }

    /**
     * @param order the order to set
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Stores the stripped form and ignores blank input; duplicates collapse in the set.
     */
    public void addAdditionalAlias(@NonNull String alias) {
        alias = alias.strip();
        if (!alias.isBlank()) {
            additionalAliases.add(alias);
        }
    }

    public @NonNull Set<@NonNull String> getAdditionalAliases() {
        // Read-only view over the live set, so later addAdditionalAlias calls show through it.
        return Collections.unmodifiableSet(additionalAliases);
    }
}
