/*
 * Builds a two-level lookup from an events.xml stream. Category elements that name a counter set
 * give the outer key, and their event children give the inner key by event number. The parser is
 * opened over the stream and closed on exit, also when reading throws.
 */
package com.belbelio.streamline.common.xml.pmus;

import com.belbelio.streamline.common.utility.io.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One event of a CPU PMU as events.xml describes it: an {@code <event>} with an event number in a
 * {@code <category>} that names a counter set.
 */
public record ProcessorPmuEventDescription(int event, @NonNull String title, @NonNull String name,
        @NonNull String description) {

    /**
     * Reads the PMU events of an events.xml.
     *
     * @return event descriptions by event number, by lower-case counter set name
     */
    public static @NonNull Map<@NonNull String, @NonNull Map<@NonNull Integer, @NonNull ProcessorPmuEventDescription>> loadEventsXml(
            @NonNull InputStream inputStream) throws IOException {
        Map<@NonNull String, @NonNull Map<@NonNull Integer, @NonNull ProcessorPmuEventDescription>> result = new HashMap<>();
        try (XMLParser in = new XMLParser(inputStream)) {
            String tag;
            while ((tag = in.nextTag()) != null) {
                if (!"category".equals(tag)) {
                    continue;
                }
                String counterSet = in.getAttribute("counter_set");
                if (counterSet == null) {
                    in.skip();
                    continue;
                }
                // Keys are lower-cased, so callers must lower-case their counter set name too;
                // categories naming the same set, in any case, merge into one inner map.
                Map<Integer, ProcessorPmuEventDescription> events = result.computeIfAbsent(counterSet.toLowerCase(),
                        k -> new HashMap<>());
                String marker = in.getMarker();
                while ((tag = in.nextTag(marker)) != null) {
                    if ("event".equals(tag) && in.hasAttribute("event")) {
                        // The cast narrows the long attribute to int, keeping only its low 32
                        // bits; a later event with the same number replaces an earlier one, and a
                        // missing title, name or description becomes an empty string.
                        int event = (int) in.getLongAttribute("event");
                        events.put(Integer.valueOf(event), new ProcessorPmuEventDescription(event,
                                in.getAttribute("title", ""), in.getAttribute("name", ""),
                                in.getAttribute("description", "")));
                    }
                    // Every child is skipped, described or not, so children without an event
                    // attribute are simply passed over.
                    in.skip();
                }
            }
        }
        return result;
    }
}
