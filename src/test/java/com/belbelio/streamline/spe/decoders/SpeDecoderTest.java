/*
 * Feeds hand-built SPE packet streams to SpeDecoder.decode and checks the records passed to the
 * consumer. It covers field decoding, extended headers and payload sizes, headers the decoder must
 * reject with SpeDecodeException, record boundaries at End and Timestamp packets, and a consumer
 * exception passing through unchanged.
 */
package com.belbelio.streamline.spe.decoders;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbelio.streamline.common.xml.spe.SpeOperationTypeClass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SpeDecoderTest {

    /** Header byte followed by the payload as {@code size} little-endian bytes. */
    private static void packet(final ByteArrayOutputStream out, final int header, final long payload, final int size) {
        // write keeps only the low 8 bits, so each payload byte is the next 8 bits from the
        // bottom; for example packet(out, 0x98, 20, 2) writes 98 14 00.
        out.write(header);
        for (int i = 0; i < size; i++) {
            out.write((int) (payload >>> (8 * i)));
        }
    }

    private static List<ISpeRecord> decode(final ByteArrayOutputStream out) throws Exception {
        final List<ISpeRecord> records = new ArrayList<>();
        // The consumer collects records in the order the decoder emits them.
        SpeDecoder.decode(new ByteArrayInputStream(out.toByteArray()), records::add);
        return records;
    }

    @Test
    void decodesRecordsAndRejectsMalformedPacket() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PC with EL1 flags in the top byte and bit 55 set
        packet(out, 0xB0, 0xA0FF_0000_1234_5678L, 8);
        packet(out, 0x49, 0x01, 1); // load/store, store
        packet(out, 0x52, 0x0142, 2); // events, 2 bytes
        packet(out, 0x43, 0x0B, 1); // data source
        packet(out, 0x98, 20, 2); // total latency
        packet(out, 0x99, 5, 2); // issue latency
        packet(out, 0x71, 0x1_0000_0002L, 8); // timestamp ends the record
        packet(out, 0xB0, 0x0000_0000_0040_1000L, 8);
        packet(out, 0x4A, 0x01, 1); // branch, conditional
        out.write(0x01); // end
        final List<ISpeRecord> records = decode(out);

        // The timestamp packet ends the first record and the End byte the second.
        assertEquals(2, records.size());
        final ISpeRecord first = records.get(0);
        // The flag byte 0xA0 is dropped and bit 55 is copied into bits 63:56, giving
        // 0xFFFF_0000_1234_5678.
        assertEquals(0xFFFF_0000_1234_5678L, first.getPc());
        assertEquals(0x1_0000_0002L, first.getTimestamp());
        assertSame(SpeOperationTypeClass.LOAD_STORE, first.getOperationType().clazz);
        assertEquals(1, first.getOperationType().subclazz);
        assertEquals(0x0142, first.getEvents());
        assertArrayEquals(new short[] { 0x0B }, first.getDataSources().toArray());
        assertEquals(2, first.getCounterMap().size());
        // A counter's index comes from the header's low three bits: 0x98 gives 0 and 0x99 gives 1.
        assertEquals(20, first.getCounterMap().get((byte) 0));
        assertEquals(5, first.getCounterMap().get((byte) 1));
        final ISpeRecord second = records.get(1);
        assertEquals(0x40_1000L, second.getPc());
        // The second record ended at End with no timestamp, so it reports null; with no events or
        // counter packets, those stay 0 and empty.
        assertNull(second.getTimestamp());
        assertSame(SpeOperationTypeClass.BRANCH, second.getOperationType().clazz);
        assertEquals(0, second.getEvents());
        assertEquals(0, second.getCounterMap().size());

        final ByteArrayOutputStream bad = new ByteArrayOutputStream();
        packet(bad, 0xB0, 0x1000, 8);
        // A 0xC0 header after a PC packet must be rejected, not skipped.
        packet(bad, 0xC0, 0, 1);
        assertThrows(SpeDecodeException.class, () -> decode(bad));
    }

    @Test
    void extendedHeadersAndPayloadSizes() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Padding is skipped without affecting the record.
        out.write(0x00); // padding
        // The payload sizes here follow 1 << ((header >> 4) & 3). 0x42 has 1 byte, 0x63 and 0x65
        // have 4, and 0x72 has (0x72 >> 4) & 3 = 3, so 8.
        packet(out, 0x42, 0x81, 1);
        packet(out, 0x65, 0xFFFF_FFFFL, 4); // context, skipped
        packet(out, 0x63, 0x8001, 4); // data source, 4 bytes
        out.write(0x21); // extended: index bits 4:3 = 01
        // 0x21 supplies index bits 01 and 0x9A its low bits 010, so the counter index is 8 + 2 =
        // 10.
        packet(out, 0x9A, 0x1234, 2); // counter index 10
        out.write(0x20);
        packet(out, 0xB0, 0x8000, 8); // PC through an extended header
        packet(out, 0x72, 0x0102_0304_0506_0708L, 8); // events, 8 bytes (the last one wins)
        out.write(0x01);
        final ISpeRecord record = decode(out).get(0);
        assertEquals(0x0102_0304_0506_0708L, record.getEvents());
        // The 4-byte payload 0x8001 is kept as a short, which is negative as a Java short.
        assertArrayEquals(new short[] { (short) 0x8001 }, record.getDataSources().toArray());
        assertEquals(0x1234, record.getCounterMap().get((byte) 10));
        // The PC decodes the same through the 0x20 extended header, which adds no index bits.
        assertEquals(0x8000L, record.getPc());

        // Extended headers belong to address and counter packets only; operation class 3 is reserved, and so
        // are a timestamp, operation type or address header with another payload size
        for (final byte[] bad : new byte[][] { { 0x20, 0x42, 0 }, { 0x4B, 0 }, { 0x20, 0x20 }, { 0x41, 0 },
                { 0x58, 0, 0 }, { (byte) 0x80, 0 } }) {
            // In order: an extended header before an events packet, operation class 3, an extended
            // header followed by another, then a 1-byte timestamp, a 2-byte operation type and a
            // 1-byte address.
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(bad);
            assertThrows(SpeDecodeException.class, () -> decode(stream));
        }
    }

    @Test
    void recordBoundariesAndConsumerException() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        packet(out, 0x43, 1, 1);
        packet(out, 0x71, 7, 8); // ends record 1, with its timestamp
        packet(out, 0x43, 2, 1);
        out.write(0x01); // ends record 2, without timestamp
        // A trailing record that never ends is dropped without an exception.
        packet(out, 0x43, 3, 1); // no End or Timestamp: never emitted
        final List<ISpeRecord> records = decode(out);
        assertEquals(2, records.size());
        assertEquals(7L, records.get(0).getTimestamp());
        assertArrayEquals(new short[] { 1 }, records.get(0).getDataSources().toArray());
        assertNull(records.get(1).getTimestamp());
        assertArrayEquals(new short[] { 2 }, records.get(1).getDataSources().toArray());

        final IOException thrown = new IOException();
        final IOException caught = assertThrows(IOException.class, () -> SpeDecoder.decode(
                new ByteArrayInputStream(new byte[] { 0x01 }), record -> {
                    throw thrown;
                }));
        // The consumer's own IOException instance propagates unwrapped, not turned into an
        // SpeDecodeException.
        assertSame(thrown, caught);
    }
}
