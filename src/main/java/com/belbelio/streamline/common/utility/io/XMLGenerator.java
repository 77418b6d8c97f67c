/*
 * Streams XML text through a UTF-8 writer as the calls arrive, never building a tree. Each
 * startTag or startEmptyTag leaves its start tag unclosed so that addAttribute can append to it;
 * the next write closes it with ">" or "/>". A stack of open tags, kept as a flag list and a
 * parallel name list, records whether each tag has children. endTag uses that flag to choose where
 * its end tag goes, and endDocument closes whatever is still open.
 */
package com.belbelio.streamline.common.utility.io;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.utils.function.Throwing;

import gnu.trove.list.array.TByteArrayList;

/**
 * Writes an XML document, one tag at a time, in UTF-8 with one tag per line. Attributes belong to the tag
 * opened last. A tag opened by {@link #startEmptyTag(String)} has no children and closes itself; one opened
 * by {@link #startTag(String)} is closed by {@link #endTag()}. Values are written so that {@link XMLParser}
 * reads them back: booleans as "true"/"false", enums by name in lower case.
 */
public class XMLGenerator implements Closeable {
    /** What each of the characters {@code &<>"}, line feed, carriage return and tab is written as in a value */
    private static final String[] ENTITIES = { "&amp;", "&lt;", "&gt;", "&quot;", "&#10;", "&#13;", "&#9;" };
    /**
     * Every write goes through this writer; it is flushed explicitly only by endDocument and
     * close.
     */
    private final @NonNull Writer writer;
    /** For each tag opened by startTag and not yet ended: 1 if it has children; and its name. */
    private final @NonNull TByteArrayList open = new TByteArrayList();
    /**
     * Runs parallel to open: the name at each index belongs to the flag at the same index, and
     * both are pushed and popped together.
     */
    private final @NonNull List<@NonNull String> names = new ArrayList<>();
    /** What closes the start tag written last, null once it is closed. */
    private @Nullable String startTagEnd;

    /** Writes to {@code output}, which {@link #close()} closes. */
    public XMLGenerator(@NonNull OutputStream output) throws IOException {
        // Characters are encoded as UTF-8, matching the declaration that startDocument writes.
        this.writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
    }

    /** @return a generator writing to {@code file} */
    public static @NonNull XMLGenerator create(@NonNull File file) throws IOException {
        return Throwing.closeIfThrows(out -> new XMLGenerator(new BufferedOutputStream(out)), new FileOutputStream(file));
    }

    private void closeStartTag() throws IOException {
        // Only the first write after a start tag closes it, and later calls find null. Attributes
        // must therefore be added before any child, end tag or new tag is written.
        if (startTagEnd != null) {
            writer.write(startTagEnd);
            startTagEnd = null;
        }
    }

    private void newLine() throws IOException {
        closeStartTag();
        // Starting a new line inside an open tag means that tag now has a child; endTag uses this
        // flag to place its end tag.
        if (!open.isEmpty()) {
            open.set(open.size() - 1, (byte) 1);
        }
        // Indents one tab per open startTag, so children sit one level deeper than their parent;
        // empty tags are never on the stack and add no depth.
        writer.write("\n" + "\t".repeat(open.size()));
    }

    /** Writes the XML declaration. */
    public void startDocument() throws IOException {
        // Written without a newline; the first tag's newLine starts the next line.
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    /** Closes every tag still open and ends the document. */
    public void endDocument() throws IOException {
        // Ending tags one at a time from the innermost keeps the end tags correctly nested.
        while (!open.isEmpty()) {
            endTag();
        }
        // Closes a start tag that endTag did not close, such as a lone top-level startEmptyTag,
        // which gets its "/>" here.
        closeStartTag();
        writer.write("\n");
        // Flushes but does not close, so close must still be called to release the output.
        writer.flush();
    }

    /** Opens a tag that may have children, up to the matching {@link #endTag()}. */
    public void startTag(@NonNull String name) throws IOException {
        newLine();
        writer.write("<" + name);
        // The ">" is held back so attributes can still be added, and the tag goes on the stack
        // with no children yet.
        startTagEnd = ">";
        open.add((byte) 0);
        names.add(name);
    }

    /** Opens a tag without children; it closes itself. */
    public void startEmptyTag(@NonNull String name) throws IOException {
        newLine();
        writer.write("<" + name);
        // Not pushed on the stack, so a later endTag closes the enclosing startTag, not this one.
        startTagEnd = "/>";
    }

    /** Closes the last tag opened by {@link #startTag(String)}. */
    public void endTag() throws IOException {
        // Needs a matching earlier startTag. Popping first makes the indent below use the parent's
        // depth, which is the tag's own indent.
        final boolean hasChildren = open.removeAt(open.size() - 1) != 0;
        closeStartTag();
        // A tag without children ends on the same line, as in <a x="1"></a>; one with children
        // puts its end tag on a new line at its own indent.
        if (hasChildren) {
            writer.write("\n" + "\t".repeat(open.size()));
        }
        writer.write("</" + names.remove(names.size() - 1) + ">");
    }

    /** Adds an attribute to the tag opened last; nothing for a null value. */
    public void addAttribute(@NonNull String name, @Nullable String value) throws IOException {
        if (value != null) {
            writer.write(" " + name + "=\"");
            for (char c : value.toCharArray()) {
                // The character's position in this string picks its entity in ENTITIES, so '<' at
                // 1 gives "&lt;"; characters not found are written as they are.
                final int at = "&<>\"\n\r\t".indexOf(c);
                // Escaping line breaks and tabs keeps each tag on one line and stops an XML parser
                // from normalizing them to spaces, so values read back unchanged.
                writer.write(at < 0 ? String.valueOf(c) : ENTITIES[at]);
            }
            writer.write('"');
        }
    }

    /** Adds an attribute to the tag opened last. */
    public void addAttribute(@NonNull String name, int value) throws IOException {
        addAttribute(name, Integer.toString(value));
    }

    /** Adds an attribute to the tag opened last. */
    public void addAttribute(@NonNull String name, long value) throws IOException {
        addAttribute(name, Long.toString(value));
    }

    /** Adds an attribute to the tag opened last. */
    public void addAttribute(@NonNull String name, double value) throws IOException {
        // Double.toString can give forms such as "1.0E10", "NaN" or "Infinity", all of which
        // Double.parseDouble in XMLParser accepts.
        addAttribute(name, Double.toString(value));
    }

    /** Adds an attribute, "true" or "false", to the tag opened last. */
    public void addAttributeBool(@NonNull String name, boolean value) throws IOException {
        addAttribute(name, Boolean.toString(value));
    }

    /** Adds an attribute to the tag opened last, unless the value is null or empty. */
    public void addAttributeNotEmpty(@NonNull String name, @Nullable String value) throws IOException {
        // Skipped values are simply absent, so a reader's default is what it gets back.
        if (value != null && !value.isEmpty()) {
            addAttribute(name, value);
        }
    }

    /** Adds an attribute to the tag opened last, unless the value is {@code skipValue}. */
    public void addAttributeNot(@NonNull String name, int value, int skipValue) throws IOException {
        // When the value is omitted, the reader must use skipValue as its default for the round
        // trip to keep the value.
        if (value != skipValue) {
            addAttribute(name, value);
        }
    }

    /** Adds an attribute to the tag opened last, unless the value is {@code skipValue}. */
    public void addAttributeNot(@NonNull String name, boolean value, boolean skipValue) throws IOException {
        if (value != skipValue) {
            addAttributeBool(name, value);
        }
    }

    /** Adds an attribute, the constant's name in lower case, to the tag opened last, unless it is {@code skipValue}. */
    public <E extends Enum<E>> void addAttributeNot(@NonNull String name, @NonNull E value, @NonNull E skipValue)
            throws IOException {
        if (value != skipValue) {
            // The root locale keeps lower-casing the same on every system, so XMLParser's
            // case-ignoring lookup finds the constant again.
            addAttribute(name, value.name().toLowerCase(Locale.ROOT));
        }
    }

    /** Flushes and closes the generator and its output. */
    @Override
    public void close() throws IOException {
        // Closing the writer flushes it and closes the output given to the constructor; tags still
        // open are not ended, so endDocument has to come first.
        writer.close();
    }
}
