/*
 * Turns one counter_set element into a read-only list of counter names. The list is built once, in
 * the constructor, from the set name and count, and is filtered by a caller's predicate, so it
 * holds only counters the target accepts. The name and title sit beside the list. Equality and
 * hashing take the name and the elements but not the title. A static helper maps a counter set
 * name back to a PMU id through the built-in table of the PMU XML class.
 */
package com.belbelio.streamline.common.xml.counters;

import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.common.xml.pmus.EventsAndPmusXml;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A {@code <counter_set name="X" count="N" title="..."/>} element of events.xml: the N
 * programmable counters {@code X_cnt0} ... {@code X_cnt<N-1>} of one PMU (its cycle counter is
 * {@code X_ccnt}), keeping those that the target supports.
 */
public class CounterSet extends AbstractList<@NonNull String> {
    private final @NonNull String name;
    private final @NonNull String title;
    private final @NonNull List<@NonNull String> counters = new ArrayList<>();

    public CounterSet(@NonNull XMLParser in, @NonNull Predicate<@NonNull String> validCounter)
            throws IOException, BadXmlException {
        String setName = in.getAttribute("name");
        int count;
        try {
            // A count that fails to parse as an integer becomes -1 here, so it meets the same
            // rejection below as a missing count.
            count = in.getIntegerAttribute("count", -1);
        } catch (NumberFormatException e) {
            count = -1;
        }
        String setTitle = in.getAttribute("title");
        // The skip runs before the check, so it happens whether or not the constructor then
        // throws.
        in.skip();
        if (setName == null || setName.isEmpty() || count < 0) {
            throw new BadXmlException("counter_set needs a name and a count");
        }
        name = setName;
        // A missing title falls back to the set name.
        title = (setTitle != null) ? setTitle : setName;
        for (int i = 0; i < count; ++i) {
            // Example: name X and count 3 give X_cnt0, X_cnt1 and X_cnt2, each kept only when the
            // predicate accepts it; a count of 0 gives an empty list.
            String counter = name + "_cnt" + i;
            if (validCounter.test(counter)) {
                counters.add(counter);
            }
        }
    }

    /**
     * The PMU id whose counter set has the given name: the built-in PMU with that counter set, else
     * the name itself.
     */
    public static @NonNull String toPmuId(@NonNull String counterSetName) {
        // Counter set values are compared without regard to case, and the first match in the map's
        // iteration order wins; with no match the name comes back unchanged.
        for (Map.Entry<@NonNull String, @NonNull String> e : EventsAndPmusXml.BUILTIN_PMU_ID_TO_COUNTER_SET
                .entrySet()) {
            if (e.getValue().equalsIgnoreCase(counterSetName)) {
                return e.getKey();
            }
        }
        return counterSetName;
    }

    public @NonNull String getName() {
        return name;
    }

    public @NonNull String getTitle() {
        return title;
    }

    @Override
    public @NonNull String get(int index) {
        return counters.get(index);
    }

    @Override
    public int size() {
        return counters.size();
    }

    /** Sets are equal when their names and counters are. */
    @Override
    public boolean equals(Object o) {
        // super.equals compares the elements in order, so two sets with the same name and counters
        // are equal whatever their titles.
        return (o instanceof CounterSet other) && name.equals(other.name) && super.equals(o);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + super.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
