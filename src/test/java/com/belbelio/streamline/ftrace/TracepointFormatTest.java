/*
 * Parses a sched_switch format text and reads each kind of field, unsigned, signed, boolean and
 * __data_loc string, from a little-endian raw record laid out at the offsets that FORMAT gives;
 * the blank lines between field groups must be skipped by the parser.
 */
package com.belbelio.streamline.ftrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class TracepointFormatTest {
    private static final String FORMAT = "name: sched_switch\nID: 316\nformat:\n"
            + "\tfield:unsigned short common_type;\toffset:0;\tsize:2;\tsigned:0;\n"
            + "\tfield:int common_pid;\toffset:4;\tsize:4;\tsigned:1;\n\n"
            + "\tfield:char prev_comm[16];\toffset:8;\tsize:16;\tsigned:0;\n"
            + "\tfield:long prev_state;\toffset:24;\tsize:8;\tsigned:1;\n"
            + "\tfield:__data_loc char[] next_comm;\toffset:32;\tsize:4;\tsigned:0;\n\n"
            + "print fmt: \"prev_state=%ld next_comm=%s\", REC->prev_state, __get_str(next_comm)\n";

    @Test
    void readsFieldsFromRawData() {
        final TracepointFormat format = new TracepointFormat(FORMAT);
        final ByteBuffer raw = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        // common_type is unsigned (signed:0), so 0xfff0 must read back as 0xfff0 rather than
        // negative; next_comm's __data_loc word (6 << 16) | 36 names a 6-byte string at offset 36,
        // hello plus its NUL.
        raw.putShort(0, (short) 0xfff0).putInt(4, -5).putLong(24, 1).putInt(32, (6 << 16) | 36);
        raw.put(36, "hello\0".getBytes());

        assertEquals("sched_switch", format.getName());
        assertEquals(316, format.getId());
        assertEquals(0xfff0, format.getInt("common_type", raw.array()));
        assertEquals(-5, format.getInt("common_pid", raw.array()));
        assertTrue(format.getBool("prev_state", raw.array()));
        // The trailing NUL inside the 6 bytes is not part of the returned string.
        assertEquals("hello", format.getDynamicString("next_comm", raw.array()));
    }
}
