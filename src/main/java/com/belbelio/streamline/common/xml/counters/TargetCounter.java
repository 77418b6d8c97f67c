/*
 * Pairs a counter, with or without a programmed event, with the stock counter it matches in a map
 * keyed by strings from computeKey. find tries the most specific key first. getDisplayTitle later
 * uses the kept event to pick the option of the stock counter's option set that produced it.
 */
package com.belbelio.streamline.common.xml.counters;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** A counter of a target (a counter name, with an event or not) and the stock counter it comes from. */
public final class TargetCounter {
    private final @Nullable Long event;
    private final @NonNull StockCounter derivedFrom;

    private TargetCounter(@Nullable Long event, @NonNull StockCounter derivedFrom) {
        this.event = event;
        this.derivedFrom = derivedFrom;
    }

    /** The key of a counter known by its name alone */
    public static @NonNull String computeKey(@NonNull String counterName) {
        return counterName;
    }

    /** The key of a counter name programmed with an event, e.g. "X_cnt0/0x11" */
    public static @NonNull String computeKey(@NonNull String counterName, long event) {
        // Example: counter X_cnt0 and event 17 give X_cnt0/0x11; toHexString writes lower-case
        // digits with no padding, and a negative event gives its 16-digit two's-complement form.
        return counterName + "/0x" + Long.toHexString(event);
    }

    /**
     * Finds the stock counter of a target counter: by name and event, else by name alone.
     *
     * @return null when there is none
     */
    public static @Nullable TargetCounter find(@NonNull Map<String, StockCounter> stockCounterMap,
            @NonNull String counter, @Nullable Long event) {
        StockCounter stock = (event != null) ? stockCounterMap.get(computeKey(counter, event.longValue())) : null;
        if (stock == null) {
            // Falling back to the name-only key still keeps the requested event in the result, so
            // getDisplayTitle can match it against options.
            stock = stockCounterMap.get(computeKey(counter));
        }
        return (stock != null) ? new TargetCounter(event, stock) : null;
    }

    public @NonNull StockCounter getDerivedFrom() {
        return derivedFrom;
    }

    /** "title: name" of the stock counter, naming the option whose event code this is */
    public @NonNull String getDisplayTitle() {
        Option option = null;
        Long base = derivedFrom.getEvent();
        OptionSet optionSet = derivedFrom.getOptionSet();
        // An option is looked for only when the option set, the base event and this event are all
        // present; otherwise option stays null.
        if (optionSet != null && base != null && event != null) {
            for (Option o : optionSet.getOptions()) {
                if (o.calculateEventCode(base.longValue()) == event.longValue()) {
                    // The loop does not stop at a match, so when several options give the same
                    // code the last one wins. Example: base 0x40 and event 0x41 match an option
                    // with delta 1.
                    option = o;
                }
            }
        }
        return derivedFrom.getTitle() + ": " + derivedFrom.getQualifiedName(option, null);
    }
}
