/*
 * Wraps a StAX stream reader and keeps its own stack of open elements so callers can walk nested
 * elements with plain loops. next is the only place that advances the reader: on each start tag it
 * pushes a new serial and copies the attributes into a map, and on each end tag it pops. A marker
 * "depth:serial" names one element. nextTag(marker) reads on until that element leaves the stack,
 * returning each start tag met on the way, which may be a grandchild unless the caller skips. The
 * attribute getters always read the last start tag returned, whichever loop is running.
 */
package com.belbelio.streamline.common.utility.io;

import com.belbelio.utils.function.Throwing;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import gnu.trove.list.array.TIntArrayList;

/**
 * A pull parser over XML start tags. {@link #nextTag()} moves to the next start tag of the document; the
 * attribute getters read that tag's attributes. To read the children of an element, take its
 * {@link #getMarker() marker} and call {@link #nextTag(String)} until it returns null at the element's end.
 * Numbers may be written in decimal or as "0x" hex; ints take the unsigned 32-bit range too, longs the
 * unsigned 64-bit range. Booleans read "true", "yes" and "1" as true; enums are read by name, case ignored.
 */
public class XMLParser implements Closeable {
    /**
     * Kept so close can close it, since closing a StAX reader leaves its source open.
     */
    private final @NonNull InputStream input;
    private final @NonNull XMLStreamReader reader;
    /** The serial number of each open element, outermost first. */
    private final @NonNull TIntArrayList open = new TIntArrayList();
    /**
     * Copy of the last start tag's attributes by local name, so they stay readable after the
     * reader moves on. Namespace prefixes are dropped, and when two attributes share a local name
     * the later one wins.
     */
    private final @NonNull Map<@NonNull String, @NonNull String> attributes = new HashMap<>();
    /**
     * Counts start tags read so far, which gives each element a unique serial; a marker therefore
     * cannot match a later element that opens at the same depth.
     */
    private int serials;
    /** Depth (1 for the root) and serial number of the element last returned, 0 for none. */
    private int currentDepth;
    private int currentSerial;
    /**
     * Set at END_DOCUMENT so the reader is never advanced past the end of the document.
     */
    private boolean ended;

    /** Reads {@code input}, which {@link #close()} closes. */
    public XMLParser(@NonNull InputStream input) throws IOException {
        this.input = input;
        try {
            final XMLInputFactory factory = XMLInputFactory.newFactory();
            // Turning off DTDs and external entities keeps a document from making the parser read
            // other files or expand declared entities.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            this.reader = factory.createXMLStreamReader(input);
        } catch (XMLStreamException e) {
            // Wrapped so callers deal only with IOException.
            throw new IOException(e);
        }
    }

    /** @return a parser reading {@code input}, which {@link #close()} closes */
    public static @NonNull XMLParser create(@NonNull InputStream input) throws IOException {
        // Unlike create(File), the stream is used as given, with no buffering added.
        return new XMLParser(input);
    }

    /**
     * @return a parser reading {@code file}
     * @throws java.io.FileNotFoundException if the file cannot be opened
     */
    public static @NonNull XMLParser create(@NonNull File file) throws IOException {
        return Throwing.closeIfThrows(in -> new XMLParser(new BufferedInputStream(in)), new FileInputStream(file));
    }

    private int next() throws IOException {
        if (ended) {
            // After the end, every call reports END_DOCUMENT again, which ends all nextTag and
            // skip loops.
            return XMLStreamConstants.END_DOCUMENT;
        }
        try {
            final int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                // Serials start at 1 for the root, leaving 0 for the whole-document marker.
                open.add(++serials);
                // The depth is the stack size after the push: the root is 1 and its children are
                // 2.
                currentDepth = open.size();
                currentSerial = serials;
                // Cleared first so that no attribute of the previous tag lingers.
                attributes.clear();
                for (int i = 0; i < reader.getAttributeCount(); i++) {
                    attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                // Pops the element just ended; its attributes stay in the map until the next start
                // tag.
                open.removeAt(open.size() - 1);
            } else if (event == XMLStreamConstants.END_DOCUMENT) {
                ended = true;
            }
            return event;
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    private boolean isOpen(int depth, int serial) {
        // Depth 0 stands for the whole document, open until END_DOCUMENT. Any other element is
        // open while the stack still holds its serial at its depth, so marker 2:5 stays open while
        // open holds [1, 5, ...] and closes once 5 is popped.
        return depth == 0 ? !ended : open.size() >= depth && open.get(depth - 1) == serial;
    }

    /** @return the name of the next start tag in the document, or null at its end */
    public @Nullable String nextTag() throws IOException {
        // The marker 0:0 spans the whole document, so this returns every start tag in order, at
        // any depth.
        return nextTag(getMarker(0, 0));
    }

    /**
     * @param marker the {@link #getMarker() marker} of an element
     * @return the name of the next start tag inside that element, or null once its end tag has been read
     */
    public @Nullable String nextTag(@NonNull String marker) throws IOException {
        // Markers are expected in getMarker's "depth:serial" form; text without a colon makes
        // substring throw, and non-numeric parts make parseInt throw.
        final int split = marker.indexOf(':');
        final int depth = Integer.parseInt(marker.substring(0, split));
        final int serial = Integer.parseInt(marker.substring(split + 1));
        // Reads past text, comments and end tags until a start tag or the element's end. A start
        // tag at any depth inside counts, so with marker 1:1 on <a><b><c/></b></a> the calls
        // return b, then c unless b was skipped, then null.
        while (isOpen(depth, serial)) {
            if (next() == XMLStreamConstants.START_ELEMENT) {
                // getLocalName gives the name without any namespace prefix.
                return reader.getLocalName();
            }
        }
        // The element's end tag has already been consumed, so the parent's loop goes on with the
        // next sibling.
        return null;
    }

    private static @NonNull String getMarker(int depth, int serial) {
        return depth + ":" + serial;
    }

    /** @return a token for the element that {@link #nextTag()} returned last, to pass to {@link #nextTag(String)} */
    public @NonNull String getMarker() {
        // Must be taken right after nextTag, before anything else is read, because later start
        // tags replace currentDepth and currentSerial.
        return getMarker(currentDepth, currentSerial);
    }

    /** Reads past the end tag of the element that {@link #nextTag()} returned last, if not done yet. */
    public void skip() throws IOException {
        // Copied first because next changes currentDepth and currentSerial while it reads the
        // children.
        final int depth = currentDepth;
        final int serial = currentSerial;
        // Does nothing before any tag has been read (depth 0) or once the element has ended, so a
        // second call has no further effect.
        while (depth > 0 && isOpen(depth, serial)) {
            next();
        }
    }

    /** @return true if the current tag has the attribute */
    public boolean hasAttribute(@NonNull String name) {
        return attributes.containsKey(name);
    }

    /** @return the attribute's value, or null if absent */
    public @Nullable String getAttribute(@NonNull String name) {
        return attributes.get(name);
    }

    /** @return the attribute's value, or {@code defaultValue} if absent */
    public String getAttribute(@NonNull String name, String defaultValue) {
        final String value = attributes.get(name);
        return value != null ? value : defaultValue;
    }

    /** @return the constant of {@code defaultValue}'s type named by the attribute, case ignored, or {@code defaultValue} */
    public <E extends Enum<E>> E getAttribute(@NonNull String name, @NonNull E defaultValue) {
        // Matching strips whitespace and ignores case, so " item " finds a constant named ITEM; an
        // unknown name gives the default rather than failing.
        final String value = attributes.get(name);
        if (value != null) {
            // getDeclaringClass, unlike getClass, gives the enum type even for a constant that has
            // its own body.
            for (E e : defaultValue.getDeclaringClass().getEnumConstants()) {
                if (e.name().equalsIgnoreCase(value.strip())) {
                    return e;
                }
            }
        }
        return defaultValue;
    }

    /** @return true if the attribute reads as true; false if absent */
    public boolean isAttributeSet(@NonNull String name) {
        return isAttributeSet(name, false);
    }

    /** @return true if the attribute reads as true; {@code defaultValue} if absent */
    public boolean isAttributeSet(@NonNull String name, boolean defaultValue) {
        final String value = attributes.get(name);
        if (value == null) {
            return defaultValue;
        }
        final String v = value.strip();
        // Any other value reads as false, including "false", "no" and "0".
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1");
    }

    /**
     * @return the attribute as an int; 0 if absent
     * @throws NumberFormatException if it is not a number
     */
    public int getIntegerAttribute(@NonNull String name) {
        return getIntegerAttribute(name, 0);
    }

    /**
     * @return the attribute as an int; {@code defaultValue} if absent
     * @throws NumberFormatException if it is not a number
     */
    public int getIntegerAttribute(@NonNull String name, int defaultValue) {
        final String value = attributes.get(name);
        // A present but empty or non-numeric value throws NumberFormatException rather than giving
        // the default.
        return value == null ? defaultValue : parseInt(value);
    }

    /**
     * @return the attribute as a long; 0 if absent
     * @throws NumberFormatException if it is not a number
     */
    public long getLongAttribute(@NonNull String name) {
        return getLongAttribute(name, 0);
    }

    /**
     * @return the attribute as a long; {@code defaultValue} if absent
     * @throws NumberFormatException if it is not a number
     */
    public long getLongAttribute(@NonNull String name, long defaultValue) {
        final String value = attributes.get(name);
        return value == null ? defaultValue : parseLong(value);
    }

    /**
     * @return the attribute as a double; {@code defaultValue} if absent
     * @throws NumberFormatException if it is not a number
     */
    public double getDoubleAttribute(@NonNull String name, double defaultValue) {
        final String value = attributes.get(name);
        return value == null ? defaultValue : Double.parseDouble(value.strip());
    }

    private static boolean isHex(@NonNull String value) {
        return value.startsWith("0x") || value.startsWith("0X");
    }

    private static int parseInt(@NonNull String text) {
        final String value = text.strip();
        if (isHex(value)) {
            // Hex is parsed as unsigned, so "0xFFFFFFFF" gives -1; a sign after "0x" is rejected
            // with NumberFormatException.
            return Integer.parseUnsignedInt(value.substring(2), 16);
        }
        // Negative decimal uses the signed range; other decimal text takes 0 to 4294967295, so
        // "4294967295" also gives -1 and "+5" gives 5.
        return value.startsWith("-") ? Integer.parseInt(value) : Integer.parseUnsignedInt(value);
    }

    private static long parseLong(@NonNull String text) {
        final String value = text.strip();
        if (isHex(value)) {
            return Long.parseUnsignedLong(value.substring(2), 16);
        }
        // The same rules over 64 bits: "18446744073709551615" gives -1L.
        return value.startsWith("-") ? Long.parseLong(value) : Long.parseUnsignedLong(value);
    }

    /** Closes the parser and its input. */
    @Override
    public void close() throws IOException {
        try {
            reader.close();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        } finally {
            // In finally so the input is closed even when closing the reader fails, since the
            // reader leaves its source open.
            input.close();
        }
    }
}
