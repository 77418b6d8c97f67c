/*
 * Parsing happens once, in the constructor. The NAME and ID regexes pick out their lines, and
 * FIELD finds every field entry, storing offset, size and signedness under the field's name. The
 * readers then take a raw record: getInt assembles the field's bytes least significant first, and
 * getBool and getDynamicString build on it. An unknown field name throws IllegalArgumentException.
 */
package com.belbelio.streamline.ftrace;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A kernel tracepoint's "format" text: its name, ID and fields, each with its offset, size and
 * signedness, and the reading of those fields from a tracepoint's raw (little-endian) data.
 */
public final class TracepointFormat {
    /**
     * MULTILINE lets ^ match at each line start, so the name: and ID: lines are found anywhere in
     * the text.
     */
    private static final Pattern NAME = Pattern.compile("^name:\\s*(\\S+)", Pattern.MULTILINE);
    private static final Pattern ID = Pattern.compile("^ID:\\s*(-?\\d+)", Pattern.MULTILINE);
    /**
     * Group 1 is the type and group 2 the last word before an optional array suffix, which is the
     * field name. Groups 3 and 4 are offset and size, and group 5 is the optional signed flag.
     * "field:char comm[16]; offset:8; size:16; signed:1;" gives comm, 8, 16 and signed.
     */
    private static final Pattern FIELD = Pattern.compile(
            "field:([^;]*?)\\s*(\\w+)\\s*(?:\\[[^;]*\\])?;\\s*offset:(\\d+);\\s*size:(\\d+);(?:\\s*signed:(\\d+);)?");

    private static final class Field {
        final int offset;
        final int size;
        final boolean signed;

        Field(int offset, int size, boolean signed) {
            this.offset = offset;
            this.size = size;
            this.signed = signed;
        }
    }

    private final int id;
    private final @NonNull String name;
    private final @NonNull Map<String, Field> fields = new HashMap<>();

    /**
     * Takes the ID from the text's "ID:" line.
     */
    public TracepointFormat(@NonNull String formatText) {
        // parseId throws IllegalArgumentException when the text has no ID: line.
        this(parseId(formatText), formatText);
    }

    public TracepointFormat(int id, @NonNull String formatText) {
        this.id = id;
        final Matcher name = NAME.matcher(formatText);
        this.name = name.find() ? name.group(1) : "";
        final Matcher field = FIELD.matcher(formatText);
        while (field.find()) {
            // A missing signed: entry counts as unsigned, and a repeated field name keeps its last
            // entry.
            fields.put(field.group(2), new Field(Integer.parseInt(field.group(3)), Integer.parseInt(field.group(4)),
                    "1".equals(field.group(5))));
        }
    }

    private static int parseId(@NonNull String formatText) {
        final Matcher id = ID.matcher(formatText);
        if (!id.find()) {
            throw new IllegalArgumentException("No ID in tracepoint format: " + formatText);
        }
        return Integer.parseInt(id.group(1));
    }

    public int getId() {
        return id;
    }

    /**
     * @return the tracepoint's name, empty when the text has none (the header formats)
     */
    public @NonNull String getName() {
        return name;
    }

    /**
     * @return the field's value, sign-extended when the field is signed
     */
    public long getInt(@NonNull String field, byte @NonNull [] raw) {
        final Field f = getField(field);
        long value = 0;
        // Reads from the last byte down so the byte at offset ends up least significant; bytes
        // 0x34 0x12 give 0x1234. Only the first 8 bytes of a wider field are read, and an offset
        // past the array throws ArrayIndexOutOfBoundsException.
        for (int i = Math.min(f.size, 8) - 1; i >= 0; i--) {
            value = (value << 8) | (raw[f.offset + i] & 0xff);
        }
        final int unused = 64 - 8 * Math.min(f.size, 8);
        // Shifting left and then arithmetically right copies the top bit down. A signed 2-byte
        // 0xFFFE shifts by 48 and becomes -2, while unsigned it stays 65534.
        return f.signed ? (value << unused) >> unused : value;
    }

    public boolean getBool(@NonNull String field, byte @NonNull [] raw) {
        return getInt(field, raw) != 0;
    }

    /**
     * Reads a __data_loc string: the field holds the string's length (high 16 bits) and offset
     * (low 16 bits) in the raw data; the string ends at its first NUL.
     */
    public @NonNull String getDynamicString(@NonNull String field, byte @NonNull [] raw) {
        final long location = getInt(field, raw);
        // Location 0x00050010 gives offset 16 and length 5. At most bytes 16 to 20 are read,
        // stopping early at a NUL, and they are decoded as UTF-8.
        final int offset = (int) (location & 0xffff);
        final int end = offset + (int) ((location >>> 16) & 0xffff);
        int length = 0;
        while ((offset + length < end) && (raw[offset + length] != 0)) {
            length++;
        }
        return new String(raw, offset, length, StandardCharsets.UTF_8);
    }

    private @NonNull Field getField(@NonNull String field) {
        final Field result = fields.get(field);
        if (result == null) {
            throw new IllegalArgumentException("No field " + field + " in tracepoint " + name);
        }
        return result;
    }

    @Override
    public String toString() {
        // Field names appear in HashMap order, not text order.
        return "TracepointFormat(" + name + ", ID " + id + ", fields " + fields.keySet() + ")";
    }
}
