/*
 * Reads an option_set element and its children, keeping each option child in document order and
 * skipping any other child.
 */
package com.belbelio.streamline.common.xml.counters;

import com.belbelio.streamline.common.utility.io.XMLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/** An {@code <option_set name="...">} of a category, holding {@code <option>} elements. */
public final class OptionSet {
    private final @NonNull String name;
    private final @NonNull List<@NonNull Option> options = new ArrayList<>();

    public OptionSet(@NonNull XMLParser in) throws IOException {
        name = in.getAttribute("name", "");
        String marker = in.getMarker();
        String tag;
        // The loop ends when nextTag with the marker returns null, and every child is consumed,
        // either by Option's constructor, which skips it, or by the skip below.
        while ((tag = in.nextTag(marker)) != null) {
            if ("option".equals(tag)) {
                options.add(new Option(in));
            } else {
                in.skip();
            }
        }
    }

    public @NonNull String getName() {
        return name;
    }

    public @NonNull Collection<@NonNull Option> getOptions() {
        // Callers get a read-only view, not a copy, so the options stay as they were read.
        return Collections.unmodifiableList(options);
    }
}
