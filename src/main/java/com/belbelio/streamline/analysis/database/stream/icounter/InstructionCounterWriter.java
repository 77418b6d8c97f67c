/*
 * Turns the sampled (image path, file offset) frames in a database folder into code-profiling
 * files. write collects a Location per distinct offset per image. resolve maps each offset to a
 * virtual address through the ELF program headers, reads the instruction bytes, and gets the
 * frames from addr2line and the symbols from nm. writeFunctions groups locations into Functions,
 * emits the functions.xml entries and the instructions.bin rows, and gathers source lines.
 * writeImages lists the images and source files. writeCounts walks the samples again to build the
 * call-path tree and count leaves and instruction rows, per event source and per millisecond bin.
 * The images, files and functions lists are shared state, and their indices must stay in step.
 */
package com.belbelio.streamline.analysis.database.stream.icounter;

import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles.Kind;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFiles.Record;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.report.model.FunctionsFile;
import com.belbelio.streamline.report.model.IRawInstructionsFile;
import com.belbelio.streamline.report.model.ImagesFile;
import com.belbelio.streamline.report.model.icounters.io.legacyimpl.CallPathsFile;
import com.belbelio.streamline.report.model.icounters.io.legacyimpl.timeline.IndexRecompute;

import gnu.trove.map.TIntLongMap;
import gnu.trove.map.hash.TIntLongHashMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Derives from the code samples and threads of a database folder the code-profiling files that the
 * report reads: <code>icounter/images.xml</code>, <code>functions.xml</code>, <code>instructions.bin</code>,
 * <code>lines.bin</code>, <code>callpaths.xml</code> and, per counter (one per backtrace source), the
 * counts of each call path and instruction and their 1 ms bins. Each sampled (image, file offset) is
 * resolved to its function and source lines (with inlined frames) by binutils' <code>addr2line</code>;
 * its instruction is read from the image for aarch64 (A64) and arm (A32, or T32 when the offset's low
 * bit is set) images; images of other architectures get no instruction rows. A function's address and size
 * are its symbol's, read by binutils' <code>nm</code>, else its sampled range.
 */
public final class InstructionCounterWriter {
    /**
     * e_machine values from the ELF standard, compared with the half-word at header offset 18.
     */
    private static final int EM_ARM = 40, EM_AARCH64 = 183;
    /**
     * These flags sit in the high bits of an instruction row's file column, above the file index.
     * T32_16BIT includes the T32 bit, so the test (flags & T32) != 0 is true for both Thumb
     * widths.
     */
    private static final int FUNCTION_ROW = 0x01000000, BREAK_ROW = 0x02000000, T32 = 0x04000000,
            T32_16BIT = 0x14000000, INLINED = 0x20000000, A64 = 0x40000000;
    /** The flag of a lines.bin record whose line is inlined into its function */
    private static final int INLINED_LINE = 0x01000000;
    /** Bytes per row of instructions.bin */
    private static final int ROW = 28;
    /** The time-range bins: 1000 us */
    private static final int BIN_US = 1000;
    /** A line of nm -S: address, size where the symbol has one, type, name (then @version, from the dynamic table) */
    private static final Pattern SYMBOL = Pattern.compile("(\\p{XDigit}+) (\\p{XDigit}{2,} )?. ([^@]+).*");

    /** One frame of addr2line; a null function or file, or line 0, is not known */
    private record Frame(@Nullable String function, @Nullable String file, int line) {
    }

    /**
     * The single frame of a location that addr2line never resolved, which keeps outer() and
     * frames.get(0) valid.
     */
    private static final @NonNull Frame UNKNOWN = new Frame(null, null, 0);

    /** A sampled offset of an image */
    private static final class Location {
        /** the image's address, the offset itself where the image can't be read */
        long address;
        /** instruction set flags, -1 for no instruction row */
        int flags = -1;
        /**
         * Left at 0, with flags -1, when the image is not an arm or aarch64 ELF or the offset
         * falls outside the file.
         */
        int opcode;
        /**
         * Defaults to 1, so an unreadable location still counts one byte when a function's size is
         * taken from its last sample.
         */
        int length = 1;
        /** innermost first */
        @NonNull List<@NonNull Frame> frames = List.of(UNKNOWN);
        /**
         * Set by writeFunctions; writeCounts needs it for every location in a sample's stack.
         */
        Function function;
        /**
         * The index of this location's instructions.bin row; it stays -1 when no row was written,
         * and writeCounts then skips the instruction count.
         */
        int row = -1;

        Location(long offset) {
            address = offset;
        }

        /**
         * With frames innermost first, the last frame is the outermost, non-inlined function that
         * the location is grouped under.
         */
        @NonNull
        Frame outer() {
            return frames.get(frames.size() - 1);
        }
    }

    private static final class Image {
        /**
         * Equal to this image's own position in files: image indices take 0 to images.size()-1,
         * and source files come after them.
         */
        final int index;
        final @NonNull String path;
        /**
         * Keyed by the raw sampled offset, so Thumb offsets keep their low bit here; the sort is
         * by offset, not by resolved address.
         */
        final @NonNull Map<@NonNull Long, @NonNull Location> locations = new TreeMap<>();
        /** the symbols by name, each address to its size (0: none given) */
        final @NonNull Map<@NonNull String, @NonNull TreeMap<@NonNull Long, @NonNull Long>> symbols = new HashMap<>();

        Image(int index, @NonNull String path) {
            this.index = index;
            this.path = path;
        }
    }

    private static final class Function {
        /**
         * The function's position in functions and in functions.xml. It is also the value of its
         * call-path links and of its lines.bin records.
         */
        final int id;
        final @NonNull Image image;
        final @NonNull String name;
        final @Nullable String file;
        final boolean unknown;
        final @NonNull List<@NonNull Location> locations = new ArrayList<>();

        Function(int id, @NonNull Image image, @Nullable String name, @Nullable String file) {
            this.id = id;
            this.image = image;
            // Every location with an unknown function and unknown file in one image falls into a
            // single function named after the image file.
            this.name = name != null ? name : "<unknown code in " + new File(image.path).getName() + ">";
            this.file = file;
            this.unknown = name == null;
        }
    }

    /**
     * One node of the call-path tree. Its tag is "uid" for process and thread nodes and "function"
     * for code nodes; id is its position in links.
     */
    private record Link(@NonNull String tag, int id, int parent, long value, @Nullable String name) {
    }

    private final @NonNull File db;
    /**
     * Insertion order equals image index order, which writeFunctions and the lines-offset loop
     * rely on.
     */
    private final @NonNull Map<@NonNull String, @NonNull Image> images = new LinkedHashMap<>();
    /** images.xml's files: dir index, name, image index, lines.bin offset and count */
    private final @NonNull List<@NonNull Object @NonNull []> files = new ArrayList<>();
    /**
     * The key is path + '\0' + image index, so a source seen from two images gets two separate
     * files entries.
     */
    private final @NonNull Map<@NonNull String, @NonNull Integer> sources = new HashMap<>();
    private final @NonNull Map<@NonNull String, @NonNull Integer> dirs = new LinkedHashMap<>();
    private final @NonNull List<@NonNull Function> functions = new ArrayList<>();
    private final @NonNull List<@NonNull Link> links = new ArrayList<>();
    /**
     * Maps a packed (parent, value) pair to its link id, so an identical child under the same
     * parent is reused.
     */
    private final @NonNull Map<@NonNull Long, @NonNull Integer> linkIds = new HashMap<>();

    private InstructionCounterWriter(@NonNull File db) {
        this.db = db;
    }

    /**
     * Writes the code-profiling files from the database folder's samples and state.
     */
    public static void write(@NonNull File dbDirectory) throws IOException {
        new InstructionCounterWriter(dbDirectory).write();
    }

    /**
     * Order matters. Every image must exist before any source entry is added, so image indices
     * stay below images.size(). Rows must be written before the lines offsets and images.xml are
     * filled. The final row count sizes the instruction counts.
     */
    private void write() throws IOException {
        final List<@NonNull Record> samples = AnalysisDatabaseFiles.readSamples(db);
        for (Record sample : samples) {
            for (int i = 0; i < sample.numbers.length; ++i) {
                if (isFrame(sample, i)) {
                    // computeIfAbsent gives repeated offsets one shared Location; texts[i + 1] is
                    // the image of numbers[i], because texts[0] is the event source.
                    image(sample.texts[i + 1]).locations.computeIfAbsent(sample.numbers[i], Location::new);
                }
            }
        }
        for (Image image : images.values()) {
            resolve(image);
        }
        final ByteArrayOutputStream instructions = new ByteArrayOutputStream();
        final List<TreeMap<Integer, Integer>> lines = new ArrayList<>();
        writeFunctions(instructions, lines);
        Files.write(new File(db, IRawInstructionsFile.STATIC_FILENAME).toPath(), instructions.toByteArray());
        // Each lines.bin record is two little-endian ints, line then function id, giving 8 bytes.
        final ByteBuffer lineRecords = ByteBuffer.allocate(lines.stream().mapToInt(Map::size).sum() * 8)
                .order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < lines.size(); ++i) {
            // The offset is counted in records, not bytes. For example, if the first source file
            // has 3 lines and the second has 2, their offsets are 0 and 3 and their counts are 3
            // and 2.
            files.get(images.size() + i)[3] = lineRecords.position() / 8;
            files.get(images.size() + i)[4] = lines.get(i).size();
            lines.get(i).forEach((line, function) -> lineRecords.putInt(line).putInt(function));
        }
        Files.write(new File(db, "icounter/lines.bin").toPath(), lineRecords.array());
        writeImages();
        // The row count is the total byte count divided by ROW; it sizes each event's per-row
        // instruction counts.
        writeCounts(samples, instructions.size() / ROW);
    }

    /** @return false for the caller slot of address 0 that the import gives where no link register was sampled */
    private static boolean isFrame(@NonNull Record sample, int i) {
        // Any slot with an image path, or with a nonzero offset, counts as a frame.
        return sample.texts[i + 1] != null || sample.numbers[i] != 0;
    }

    private @NonNull Image image(@Nullable String path) {
        // Frames without a path share one image keyed "[unknown]"; resolve then finds no such
        // file.
        final String key = path == null ? "[unknown]" : path;
        return images.computeIfAbsent(key, p -> {
            // files.size() is read before file() appends, so the image index equals the index of
            // the files entry it creates.
            final Image image = new Image(files.size(), p);
            file(p, image.index);
            return image;
        });
    }

    /** Adds an entry to images.xml */
    private int file(@NonNull String path, int image) {
        final File file = new File(path);
        // A bare file name has no parent, so it is listed under "."; each new directory gets the
        // next dense index.
        final String dir = file.getParent() == null ? "." : file.getParent();
        final Integer dirIndex = dirs.computeIfAbsent(dir, d -> dirs.size());
        files.add(new Object[] { dirIndex, file.getName(), image, 0, 0 });
        return files.size() - 1;
    }

    private int source(@NonNull Function function, @Nullable String path) {
        // A null source path points to the image's own files entry; otherwise it creates or reuses
        // a per-image source entry.
        return path == null ? function.image.index
                : sources.computeIfAbsent(path + '\0' + function.image.index, p -> file(path, function.image.index));
    }

    /** Reads the image's ELF header, maps each offset to its address, reads its instruction and runs addr2line. */
    private static void resolve(@NonNull Image image) throws IOException {
        final File file = new File(image.path);
        // Images that are not files on disk keep their defaults: address equal to the offset, no
        // instruction row and the UNKNOWN frame.
        if (!file.isFile()) {
            return;
        }
        final ByteBuffer elf;
        try (FileChannel channel = FileChannel.open(file.toPath())) {
            // The whole file is mapped read-only; the mapping stays valid after the channel
            // closes. Little-endian order matches the header check below.
            elf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()).order(ByteOrder.LITTLE_ENDIAN);
        }
        // Files shorter than a 64-byte ELF header, without the ELF magic, or whose data-encoding
        // byte is not 1 (little-endian) are left unresolved.
        if (elf.capacity() < 64 || elf.getInt(0) != 0x464C457F || elf.get(5) != 1) {
            return;
        }
        // The class byte is 2 for 64-bit ELF; it selects the header and program-header field
        // offsets used in address().
        final boolean is64 = elf.get(4) == 2;
        final int machine = elf.getShort(18);
        final List<@NonNull Location> locations = new ArrayList<>();
        image.locations.forEach((rawOffset, location) -> {
            // For arm images an odd sampled offset marks Thumb code, and the instruction actually
            // starts one byte lower.
            final boolean thumb = machine == EM_ARM && (rawOffset & 1) != 0;
            final long offset = thumb ? rawOffset - 1 : rawOffset;
            location.address = address(elf, is64, offset);
            // Only arm and aarch64 images whose instruction lies entirely within the file get an
            // opcode and flags. All other locations keep flags -1 and so get no row.
            if ((machine == EM_AARCH64 || machine == EM_ARM) && offset >= 0 && offset + 4 <= elf.capacity()) {
                location.length = 4;
                location.opcode = elf.getInt((int) offset);
                location.flags = machine == EM_AARCH64 ? A64 : 0;
                if (thumb) {
                    final int first = elf.getShort((int) offset) & 0xFFFF;
                    // In T32 a first halfword whose top five bits are 0b11101 or above starts a
                    // 32-bit instruction. For example, 0xF000 >>> 11 is 0x1E, so the instruction
                    // is wide; 0x4770 >>> 11 is 0x08, so it is 16-bit.
                    final boolean wide = (first >>> 11) >= 0x1D;
                    location.length = wide ? 4 : 2;
                    // A wide opcode is the first halfword in the high 16 bits and the second in
                    // the low 16, not the little-endian int read above.
                    location.opcode = wide ? first << 16 | (elf.getShort((int) offset + 2) & 0xFFFF) : first;
                    location.flags = wide ? T32 : T32_16BIT;
                }
            }
            locations.add(location);
        });
        addr2line(image.path, locations);
        // nm runs after addr2line and strips the Thumb low bit from arm symbol addresses, so they
        // compare with the even resolved addresses.
        nm(image, machine == EM_ARM);
    }

    /** Reads the image's symbols (the dynamic ones where it has no symbol table), T32 ones without their low bit */
    private static void nm(@NonNull Image image, boolean arm) throws IOException {
        // The dynamic table is read only when the full symbol table produced nothing. -C demangles
        // the names so they match addr2line -C, because writeFunctions looks symbols up by
        // function name.
        for (int dynamic = 0; dynamic < 2 && image.symbols.isEmpty(); ++dynamic) {
            final Process process = new ProcessBuilder("nm", dynamic == 0 ? "-S" : "-DS", "-C", "--defined-only",
                    image.path).redirectError(Redirect.DISCARD).start();
            try (BufferedReader out = process.inputReader()) {
                for (String line; (line = out.readLine()) != null;) {
                    final Matcher symbol = SYMBOL.matcher(line);
                    if (symbol.matches()) {
                        // Lines without a size leave group 2 empty and record size 0. Several
                        // symbols with the same name keep one entry per address.
                        image.symbols.computeIfAbsent(symbol.group(3), name -> new TreeMap<>()).put(
                                Long.parseUnsignedLong(symbol.group(1), 16) & (arm ? ~1L : -1L),
                                symbol.group(2) == null ? 0 : Long.parseLong(symbol.group(2).trim(), 16));
                    }
                }
            }
        }
    }

    /** @return the address of a file offset, through the PT_LOAD program header that holds it */
    private static long address(@NonNull ByteBuffer elf, boolean is64, long offset) {
        // e_phoff, e_phentsize and e_phnum are read at their ELF offsets for the image's class,
        // unsigned.
        final long phoff = is64 ? elf.getLong(32) : elf.getInt(28) & 0xFFFFFFFFL;
        final int size = elf.getShort(is64 ? 54 : 42) & 0xFFFF;
        final int count = elf.getShort(is64 ? 56 : 44) & 0xFFFF;
        for (int i = 0; i < count; ++i) {
            // Entry i starts at e_phoff + i × e_phentsize; each field below is read at its 32- or
            // 64-bit position within that entry.
            final int ph = (int) (phoff + (long) i * size);
            final long fileOffset = is64 ? elf.getLong(ph + 8) : elf.getInt(ph + 4) & 0xFFFFFFFFL;
            final long vaddr = is64 ? elf.getLong(ph + 16) : elf.getInt(ph + 8) & 0xFFFFFFFFL;
            final long fileSize = is64 ? elf.getLong(ph + 32) : elf.getInt(ph + 16) & 0xFFFFFFFFL;
            // Type 1 is a loadable segment. For example, offset 0x1234 in a segment with file
            // offset 0x1000 and vaddr 0x401000 becomes 0x402234.
            if (elf.getInt(ph) == 1 && offset >= fileOffset && offset < fileOffset + fileSize) {
                return offset - fileOffset + vaddr;
            }
        }
        // An offset outside every loadable segment is used unchanged as its address.
        return offset;
    }

    /** Resolves the addresses of an image, each to its frames (innermost first) */
    private static void addr2line(@NonNull String image, @NonNull List<@NonNull Location> locations)
            throws IOException {
        // Addresses are fed one per line through a temporary file, which the finally block deletes
        // even when addr2line fails.
        final Path input = Files.createTempFile("addr2line", ".txt");
        try {
            // a T32 address is asked for with its low bit set, as its symbol has it
            Files.write(input, locations.stream()
                    .map(l -> Long.toHexString(l.address | (l.flags >= 0 && (l.flags & T32) != 0 ? 1 : 0))).toList());
            // -a echoes each address before its frames, -f adds the function-name line, -i adds a
            // function/location pair per inlined frame, and -C demangles names.
            final Process process = new ProcessBuilder("addr2line", "-a", "-f", "-i", "-C", "-e", image)
                    .redirectInput(input.toFile()).redirectError(Redirect.DISCARD).start();
            try (BufferedReader out = process.inputReader()) {
                final Iterator<@NonNull Location> next = locations.iterator();
                Location location = null;
                String function = null;
                for (String line; (line = out.readLine()) != null;) {
                    // Only a line read when no function name is pending starts a new location, so
                    // each following pair of lines is one frame of it.
                    if (function == null && line.startsWith("0x")) {
                        location = next.next();
                        location.frames = new ArrayList<>();
                    } else if (function == null) {
                        function = line;
                    } else {
                        final int colon = line.lastIndexOf(':');
                        // Only the text after the last colon, up to the first space, is the line
                        // number, which drops any trailing annotation. For example, "a.c:42
                        // (discriminator 3)" gives 42, and "??:?" gives 0 with no file.
                        final String number = line.substring(colon + 1).split(" ")[0];
                        location.frames.add(new Frame(function.equals("??") ? null : function,
                                line.startsWith("??:") ? null : line.substring(0, colon),
                                number.matches("\\d+") ? Integer.parseInt(number) : 0));
                        function = null;
                    }
                }
            }
        } finally {
            Files.delete(input);
        }
    }

    /**
     * Groups the locations into functions (by image, name and source file), writes functions.xml and
     * the rows of instructions.bin, and collects per source file its lines with their function.
     */
    private void writeFunctions(@NonNull ByteArrayOutputStream rows, @NonNull List<TreeMap<Integer, Integer>> lines)
            throws IOException {
        // Functions are keyed by image index, outer function name and outer file, with null
        // written as "null". Ids follow first appearance, which is image order and then address
        // order.
        final Map<@NonNull String, @NonNull Function> byName = new LinkedHashMap<>();
        for (Image image : images.values()) {
            final List<@NonNull Location> locations = new ArrayList<>(image.locations.values());
            // Sorting by resolved address puts each function's locations in address order, which
            // the break rows and size computation rely on.
            locations.sort(Comparator.comparingLong(l -> l.address));
            for (Location location : locations) {
                final Frame outer = location.outer();
                location.function = byName.computeIfAbsent(image.index + "\0" + outer.function + "\0" + outer.file,
                        k -> new Function(byName.size(), image, outer.function, outer.file));
                location.function.locations.add(location);
            }
        }
        functions.addAll(byName.values());
        try (FunctionsFile.Writer out = new FunctionsFile.Writer(db)) {
            for (Function function : functions) {
                // The function's header row; its address column holds the function id.
                final int functionRow = rows.size() / ROW;
                row(rows, function.id, 0, FUNCTION_ROW, 0, 0, 0);
                long end = -1;
                int firstLine = Integer.MAX_VALUE;
                int lastLine = 0;
                for (Location location : function.locations) {
                    final Frame outer = location.outer();
                    final Frame inner = location.frames.get(0);
                    // The line range uses only outer frames with a known line, so inlined callee
                    // lines do not widen it.
                    if (outer.line > 0) {
                        firstLine = Math.min(firstLine, outer.line);
                        lastLine = Math.max(lastLine, outer.line);
                    }
                    for (Frame frame : location.frames) {
                        if (frame.file != null && frame.line > 0) {
                            final int file = source(function, frame.file);
                            while (lines.size() <= file - images.size()) {
                                lines.add(new TreeMap<>());
                            }
                            // The first function to claim a source line keeps it. Inlined frames
                            // mark the record with INLINED_LINE above the function id.
                            lines.get(file - images.size()).putIfAbsent(frame.line,
                                    function.id | (frame == outer ? 0 : INLINED_LINE));
                        }
                    }
                    // Locations without an instruction still add source lines, but they write no
                    // row and leave no gap for a break row.
                    if (location.flags < 0) {
                        continue;
                    }
                    // A gap after the previous instruction's end gets a break row whose address
                    // column holds the gap size. For example, an end of 0x1004 followed by an
                    // instruction at 0x1010 gives a break row of 0xC.
                    if (end >= 0 && location.address > end) {
                        row(rows, location.address - end, 0, BREAK_ROW, 0, 0, 0);
                    }
                    end = location.address + location.length;
                    location.row = rows.size() / ROW;
                    final boolean inlined = location.frames.size() > 1;
                    // The file column holds the outer source index with the instruction-set and
                    // inlined flags ORed in. Inlined locations also record the innermost frame's
                    // file and line.
                    row(rows, location.address, location.opcode,
                            source(function, outer.file) | location.flags | (inlined ? INLINED : 0), outer.line,
                            inlined ? source(function, inner.file) : 0, inlined ? inner.line : 0);
                }
                final Location first = function.locations.get(0);
                final Location lastLocation = function.locations.get(function.locations.size() - 1);
                // the bounds of the function's symbol that holds its first sample, else up to its last sample
                final TreeMap<Long, Long> symbols = function.image.symbols.get(function.name);
                // The symbol is the one with the highest address at or below the first sample. A
                // sized symbol holds the sample only when it ends past it; an unsized one always
                // holds it.
                final Map.Entry<Long, Long> symbol = symbols == null ? null : symbols.floorEntry(first.address);
                final boolean held = symbol != null
                        && (symbol.getValue() == 0 || first.address < symbol.getKey() + symbol.getValue());
                final long address = held ? symbol.getKey() : first.address;
                // With no known line, firstLine stays at MAX_VALUE and lastLine at 0, so both line
                // fields written become 0.
                final boolean known = firstLine <= lastLine;
                // Size example: a symbol at 0x1000 of size 0x40 gives address 0x1000 and size
                // 0x40. With no symbol, a first sample at 0x1010 and a 4-byte last sample at
                // 0x1030 give address 0x1010 and size 0x24.
                out.add(new FunctionsFile.Entry(function.name, null, null, source(function, function.file),
                        function.image.index, functionRow, rows.size() / ROW - 1, known ? firstLine : 0, lastLine,
                        known ? firstLine : 0, 0, -1, function.image.index, address,
                        (int) (held && symbol.getValue() > 0 ? symbol.getValue()
                                : lastLocation.address + lastLocation.length - address),
                        function.unknown));
            }
        }
    }

    private static void row(@NonNull OutputStream out, long address, int opcode, int file, int line, int inlineFile,
            int inlineLine) throws IOException {
        // Writes exactly ROW bytes in the field order readers of instructions.bin expect.
        out.write(ByteBuffer.allocate(ROW).order(ByteOrder.LITTLE_ENDIAN).putLong(address).putInt(opcode).putInt(file)
                .putInt(line).putInt(inlineFile).putInt(inlineLine).array());
    }

    private void writeImages() throws IOException {
        try (XMLGenerator xml = XMLGenerator.create(new File(db, ImagesFile.STATIC_FILENAME))) {
            xml.startDocument();
            xml.startTag(ImagesFile.TAG_IMAGE_DATA);
            xml.startTag(ImagesFile.TAG_DIRS);
            // Directories are written in index order, matching the dir index stored in each file
            // entry.
            for (String dir : dirs.keySet()) {
                xml.startEmptyTag(ImagesFile.TAG_DIR);
                xml.addAttribute(ImagesFile.ATTR_NAME, dir);
            }
            xml.endTag();
            xml.startTag(ImagesFile.TAG_FILES);
            // A file's id is its position in files; images come first, so their ids equal their
            // image indices.
            for (int i = 0; i < files.size(); ++i) {
                final Object[] file = files.get(i);
                xml.startEmptyTag(ImagesFile.TAG_FILE);
                xml.addAttribute(ImagesFile.ATTR_FILE, i);
                xml.addAttribute(ImagesFile.ATTR_NAME, (String) file[1]);
                xml.addAttribute(ImagesFile.ATTR_DIR, (Integer) file[0]);
                xml.addAttribute(ImagesFile.ATTR_IMAGE, (Integer) file[2]);
                xml.addAttribute(ImagesFile.ATTR_SAMPLES_OFFSET, (Integer) file[3]);
                xml.addAttribute(ImagesFile.ATTR_SAMPLES_QUANTITY, (Integer) file[4]);
            }
            xml.endTag();
            xml.endTag();
            xml.endDocument();
        }
    }

    /** @return the id of the link below parent (-1: a root) to the uid or function, made when first met */
    private int link(@NonNull String tag, int parent, int value, @Nullable String name) {
        // The parent + 1 goes in the high 32 bits and the value in the low 32. A root, with parent
        // -1, therefore has zero high bits. For example, parent 4 with value 7 packs to 5 << 32 |
        // 7.
        return linkIds.computeIfAbsent(((long) (parent + 1) << 32) | (value & 0xFFFFFFFFL), k -> {
            links.add(new Link(tag, links.size(), parent, value, name));
            return links.size() - 1;
        });
    }

    /**
     * Writes callpaths.xml, one counter per backtrace source, with the call paths of the samples
     * (process, thread, then the functions from the outermost one), and per counter the counts of
     * the leaf call paths and instructions, in all and per bin.
     */
    private void writeCounts(@NonNull List<@NonNull Record> samples, int rows) throws IOException {
        // The state records let samples be named: threads by thread UID, processes by UID.
        final Map<Integer, Record> threads = new HashMap<>();
        final Map<Long, Record> processes = new HashMap<>();
        final Map<Long, String> processNames = new HashMap<>();
        for (Record record : AnalysisDatabaseFiles.readState(db)) {
            if (record.kind == Kind.PROCESS) {
                processes.put(record.numbers[0], record);
                if (record.texts[0] != null) {
                    processNames.put(record.numbers[0], new File(record.texts[0]).getName());
                }
            } else if (record.kind == Kind.THREAD) {
                threads.put(record.thread, record);
                // a process whose executable isn't known is named by its main thread
                if (record.numbers[1] == processes.get(record.numbers[0]).numbers[1]) {
                    processNames.putIfAbsent(record.numbers[0], record.texts[0]);
                }
            }
        }
        final Map<@NonNull String, @NonNull Integer> events = new LinkedHashMap<>();
        final List<TIntLongMap> callPathCounts = new ArrayList<>();
        final List<long[]> instructionCounts = new ArrayList<>();
        final List<TreeMap<Long, TIntLongMap[]>> bins = new ArrayList<>();
        for (Record sample : samples) {
            final List<@NonNull Location> stack = new ArrayList<>();
            // numbers[0] is the sampled frame, so walking backwards builds the stack outermost
            // first and leaves the sampled location last.
            for (int i = sample.numbers.length - 1; i >= 0; --i) {
                if (isFrame(sample, i)) {
                    stack.add(image(sample.texts[i + 1]).locations.get(sample.numbers[i]));
                }
            }
            // A sample whose every slot fails isFrame adds nothing, and it does not create an
            // event either.
            if (stack.isEmpty()) {
                continue;
            }
            // Each new event source gets the next index together with its own call-path counts,
            // its per-row counts of the given length and its bin map.
            final int event = events.computeIfAbsent(sample.texts[0], source -> {
                callPathCounts.add(new TIntLongHashMap());
                instructionCounts.add(new long[rows]);
                bins.add(new TreeMap<>());
                return events.size();
            });
            final Record thread = threads.get(sample.thread);
            // A thread missing from the state stands in as its own process, so its UID is used at
            // both uid levels.
            final int processUid = thread == null ? sample.thread : (int) thread.numbers[0];
            int link = link("uid", -1, processUid, processNames.get((long) processUid));
            link = link("uid", link, sample.thread, thread == null ? null : thread.texts[0]);
            for (Location location : stack) {
                link = link("function", link, location.function.id, null);
            }
            final Location leaf = stack.get(stack.size() - 1);
            // timestamp / 1000 is in microseconds, so dividing again by BIN_US gives 1 ms bins.
            // For example, 2,500,000 falls in bin 2.
            final TIntLongMap[] bin = bins.get(event).computeIfAbsent(sample.timestamp / 1000 / BIN_US,
                    b -> new TIntLongMap[] { new TIntLongHashMap(), new TIntLongHashMap() });
            // Only the leaf link of each path is counted. Its ancestors' totals are left to
            // whatever reads callpaths.bin.
            callPathCounts.get(event).adjustOrPutValue(link, 1, 1);
            bin[0].adjustOrPutValue(link, 1, 1);
            // Samples whose leaf has no instruction row add to the call-path counts only.
            if (leaf.row >= 0) {
                instructionCounts.get(event)[leaf.row]++;
                bin[1].adjustOrPutValue(leaf.row, 1, 1);
            }
        }
        try (CallPathsFile.Writer out = new CallPathsFile.Writer(db)) {
            for (String source : events.keySet()) {
                // An empty event source is named "Samples"; counters are declared in event index
                // order, matching the per-event directories below.
                out.counter(source.isEmpty() ? "Samples" : source, 1);
            }
            // Links are written in creation order, so every parent precedes its children.
            for (Link link : links) {
                if (link.tag.equals("uid")) {
                    out.uid(link.id, link.parent, (int) link.value, link.name);
                } else {
                    out.function(link.id, link.parent, (int) link.value);
                }
            }
        }
        for (int e = 0; e < events.size(); ++e) {
            final File dir = CallPathsFile.dataPointDirectory(db, e, 0);
            final File metrics = new File(dir, "metrics");
            metrics.mkdirs();
            // Each entry is a link id as an int followed by its count as a long, giving 12 bytes.
            final ByteBuffer callPaths = ByteBuffer.allocate(callPathCounts.get(e).size() * 12)
                    .order(ByteOrder.LITTLE_ENDIAN);
            callPathCounts.get(e).forEachEntry((id, count) -> {
                callPaths.putInt(id).putLong(count);
                return true;
            });
            Files.write(new File(metrics, "callpaths.bin").toPath(), callPaths.array());
            // One long per instructions.bin row, indexed by row, including rows no sample hit.
            final ByteBuffer counts = ByteBuffer.allocate(rows * 8).order(ByteOrder.LITTLE_ENDIAN);
            counts.asLongBuffer().put(instructionCounts.get(e));
            Files.write(new File(metrics, "instructions.bin").toPath(), counts.array());
            final String scale = "data_" + BIN_US + "_us.bin";
            try (IndexRecompute.Writer callPathBins = new IndexRecompute.Writer(
                    new File(dir, "timeline/callpaths/" + scale));
                    IndexRecompute.Writer instructionBins = new IndexRecompute.Writer(
                            new File(dir, "timeline/instructions/" + scale))) {
                // The TreeMap yields the bins in ascending time order to both timeline writers.
                for (Map.Entry<Long, TIntLongMap[]> bin : bins.get(e).entrySet()) {
                    callPathBins.add(bin.getKey(), bin.getValue()[0]);
                    instructionBins.add(bin.getKey(), bin.getValue()[1]);
                }
            }
        }
    }
}
