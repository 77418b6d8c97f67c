/*
 * Reads and writes a report's function list as XML. Writer opens the file and the root tag,
 * appends one function tag per add call, and closes the root on close. load streams the file back
 * and turns each function tag into an IFunction, appended to a list. A function's id is the number
 * of functions read before it. The list then serves index lookups, iteration, streams and an
 * address search. Before load runs, the list is empty.
 */
package com.belbelio.streamline.report.model;

import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctions;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The functions of a report, <code>icounter/functions.xml</code>: a <code>functions</code> tag
 * holding one <code>function</code> tag per function (see {@link Entry} for the attributes). A
 * function's id, and its index here, is its position in the file. {@link Writer} writes the file,
 * {@link #load} reads it.
 */
public final class FunctionsFile implements IInstructionCounterFunctions {
    /** The file, relative to the report directory */
    public static final String STATIC_FILENAME = "icounter/functions.xml";

    private static final String TAG_FUNCTIONS = "functions";
    private static final String TAG_FUNCTION = "function";

    /**
     * One function as the file holds it.
     *
     * @param name the (mangled) name; attribute <code>name</code>
     * @param shortName a shorter name to show, or null; <code>short</code>
     * @param unmangledName the demangled name, or null; <code>unmangled</code>
     * @param file the index in images.xml of the source file, or of the image when there is none; <code>file</code>
     * @param image the index in images.xml of the image; <code>image</code>
     * @param row the row of the function in the instructions table; <code>row</code>
     * @param last the row of its last instruction; <code>last</code>
     * @param firstLine the first source line; <code>first_line</code>
     * @param lastLine the last source line; <code>last_line</code>
     * @param line the line of its declaration; <code>line</code>
     * @param column the column of its declaration (0 if not known); <code>column</code>
     * @param stack its stack use in bytes, negative if not known; <code>stack</code>
     * @param section the section its addresses belong to (the image's index); <code>section</code>
     * @param address its start address; <code>address</code>
     * @param size its size in bytes; <code>size</code>
     * @param unknown whether the name only stands for code that no symbol covers; <code>unknown</code>
     */
    public record Entry(@NonNull String name, @Nullable String shortName, @Nullable String unmangledName, int file,
            int image, int row, int last, int firstLine, int lastLine, int line, int column, int stack, long section,
            long address, int size, boolean unknown) {
    }

    /**
     * A function's position in this list is its id. load appends in file order, so ids match the
     * order of the Writer's add calls.
     */
    private final @NonNull List<@NonNull IFunction> functions = new ArrayList<>();

    /**
     * Reads the functions; the instructions table is made with this (empty) object first, so that
     * the functions can refer to it.
     */
    public void load(@NonNull File reportDir, @NonNull IImagesAndSourcesLocator images,
            @NonNull IInstructionsFile instructions) throws IOException {
        // try-with-resources closes the parser even when reading a tag throws.
        try (XMLParser in = XMLParser.create(new File(reportDir, STATIC_FILENAME))) {
            String tag;
            while ((tag = in.nextTag()) != null) {
                // Every tag except function is skipped, including the functions root tag.
                if (!TAG_FUNCTION.equals(tag)) {
                    continue;
                }
                // row is read once and then passed to FunctionImpl in two argument positions.
                final int row = in.getIntegerAttribute("row");
                // functions.size() is taken before the add, so it is the new function's id; for
                // example, the third function tag read gets id 2. A missing name attribute becomes
                // an empty string. The file and image indexes are turned into source file objects
                // through images.
                functions.add(new FunctionImpl(instructions, functions.size(), row, false,
                        in.isAttributeSet("unknown"), in.getAttribute("name", ""), in.getAttribute("short"),
                        in.getAttribute("unmangled"), in.getIntegerAttribute("size"), row,
                        in.getIntegerAttribute("last"), in.getIntegerAttribute("first_line"),
                        in.getIntegerAttribute("last_line"), in.getIntegerAttribute("line"), in.getIntegerAttribute("column"),
                        in.getIntegerAttribute("stack"), images.getFile(in.getIntegerAttribute("file")),
                        in.getLongAttribute("section"), images.getFile(in.getIntegerAttribute("image")),
                        in.getLongAttribute("address")));
            }
        }
    }

    /**
     * iterator, stream and get all go over the list in id order.
     */
    @Override
    public @NonNull Iterator<@NonNull IFunction> iterator() {
        return functions.iterator();
    }

    @Override
    public int size() {
        return functions.size();
    }

    @Override
    public @NonNull Stream<@NonNull IFunction> stream() {
        return functions.stream();
    }

    @Override
    public @NonNull IFunction get(int index) {
        // An index outside 0 to size() - 1 throws IndexOutOfBoundsException, as List.get does.
        return functions.get(index);
    }

    /** A function of size 0 holds only its start address. */
    @Override
    public @Nullable IFunction getFunctionInSection(long section, long address) {
        // A linear scan in id order. The first function that matches is returned, so where
        // functions overlap, the lower id wins.
        for (IFunction function : functions) {
            final long start = function.getAddress();
            // The range runs from start, inclusive, to start + size, exclusive; for example, start
            // 0x100 with size 8 matches 0x100 to 0x107. The separate address == start test lets a
            // size 0 function match its start address.
            if (function.getSection() == section
                    && (address == start || (address > start && address < start + function.getSize()))) {
                return function;
            }
        }
        return null;
    }

    /**
     * Writes <code>icounter/functions.xml</code>, one {@link Entry} after another.
     */
    public static final class Writer implements Closeable {
        /**
         * Held open from the constructor until close. The root functions tag stays open the whole
         * time.
         */
        private final @NonNull XMLGenerator xml;

        public Writer(@NonNull File reportDir) throws IOException {
            final File file = new File(reportDir, STATIC_FILENAME);
            // Creates the icounter subdirectory, and any missing parent directories, before the
            // file is opened.
            file.getParentFile().mkdirs();
            xml = XMLGenerator.create(file);
            xml.startDocument();
            // The root tag is closed only in close, so every tag that add writes nests inside it.
            xml.startTag(TAG_FUNCTIONS);
        }

        /** Adds the next function; its id is the number of functions added before it. */
        public void add(@NonNull Entry entry) throws IOException {
            // Each function is one empty tag that carries every field of the entry as an
            // attribute.
            xml.startEmptyTag(TAG_FUNCTION);
            xml.addAttribute("name", entry.name());
            xml.addAttribute("short", entry.shortName());
            xml.addAttribute("unmangled", entry.unmangledName());
            xml.addAttribute("file", entry.file());
            xml.addAttribute("image", entry.image());
            xml.addAttribute("row", entry.row());
            xml.addAttribute("last", entry.last());
            xml.addAttribute("first_line", entry.firstLine());
            xml.addAttribute("last_line", entry.lastLine());
            xml.addAttribute("line", entry.line());
            xml.addAttribute("column", entry.column());
            xml.addAttribute("stack", entry.stack());
            xml.addAttribute("section", entry.section());
            xml.addAttribute("address", entry.address());
            xml.addAttribute("size", entry.size());
            // Written with the boolean helper. load reads this attribute back with isAttributeSet.
            xml.addAttributeBool("unknown", entry.unknown());
        }

        @Override
        public void close() throws IOException {
            // The generator is closed even if ending the root tag or the document throws.
            try (XMLGenerator out = xml) {
                out.endTag();
                out.endDocument();
            }
        }
    }
}
