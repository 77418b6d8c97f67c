/*
 * Saves and loads a list of counter records as XML, delegating each record's attributes to
 * CounterRecord in both directions. Writing and reading are symmetric: one child element per
 * record under a single root, in list order.
 */
package com.belbelio.streamline.common.model.counters;

import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.common.xml.counters.BadXmlException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The counters of a capture, in the file {@link #FILE_NAME} of its folder: a {@code counters} element holding
 * one {@code counter} element per {@link CounterRecord}, with the attributes that {@link CounterRecord#write}
 * writes.
 */
public final class CountersXml {
    /** The name of the file in the capture folder. */
    public static final @NonNull String FILE_NAME = "counters.xml";
    private static final @NonNull String TAG_COUNTERS = "counters";
    private static final @NonNull String TAG_COUNTER = "counter";

    private CountersXml() {
    }

    public static void write(@NonNull File file, @NonNull List<@NonNull CounterRecord> counters) throws IOException {
        // The generator is closed by try-with-resources even when a record fails to write. An
        // empty list still produces the root element, with no children.
        try (XMLGenerator xml = XMLGenerator.create(file)) {
            xml.startDocument();
            xml.startTag(TAG_COUNTERS);
            for (CounterRecord counter : counters) {
                xml.startTag(TAG_COUNTER);
                counter.write(xml);
                xml.endTag();
            }
            xml.endDocument();
        }
    }

    public static @NonNull List<@NonNull CounterRecord> read(@NonNull File file) throws IOException {
        List<CounterRecord> counters = new ArrayList<>();
        try (XMLParser in = XMLParser.create(file)) {
            // Moves to the root element. Its name is not checked; only its children are read.
            in.nextTag();
            String marker = in.getMarker();
            // The marker ties nextTag to the root, and the loop stops when nextTag(marker) gives
            // null. Children other than counter elements are skipped whole.
            for (String tag; (tag = in.nextTag(marker)) != null;) {
                if (TAG_COUNTER.equals(tag)) {
                    counters.add(new CounterRecord(in));
                } else {
                    in.skip();
                }
            }
        } catch (BadXmlException e) {
            // Parse errors are rethrown as IOException carrying the file name, so callers handle
            // one exception type.
            throw new IOException(file + ": " + e.getMessage(), e);
        }
        return counters;
    }
}
