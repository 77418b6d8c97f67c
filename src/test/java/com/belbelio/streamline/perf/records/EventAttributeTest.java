/*
 * Checks that EventAttribute and PerfEventAttributeProperty keep the perf_event_attr layout: a
 * written attribute is 112 little-endian bytes with each field at its offset, and reads back equal
 * through both the property and the ByteBuffer constructor. The second test checks that reading
 * follows the record's own size field, whether shorter or longer than 112, and leaves the input
 * just past the record.
 */
package com.belbelio.streamline.perf.records;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.protocol.gator.io.ByteArrayOutputStreamAPCByteWriter;
import com.belbelio.streamline.protocol.gator.io.ByteBufferAPCByteReader;
import com.belbelio.streamline.protocol.gator.messages.PerfEventAttributeProperty;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class EventAttributeTest
{
	private static final PerfEventAttributeProperty PROPERTY = new PerfEventAttributeProperty("attr");

	@Test
	void readsAndWritesPerfEventAttrLayout() throws IOException
	{
		// The asserts below trace each argument to its offset, e.g. 0x56 to config1 at 56 and
		// 0x2000 to 104; the size at offset 4 is no argument but is written as 112.
		final EventAttribute attribute = new EventAttribute(4, 0x11, 1000, 0x107, 0xf,
				EventAttribute.Flags.FREQ.value | EventAttribute.Flags.INHERIT.value, 2, 3, 0x56, 0x78, 0x9a, 0xbc,
				0x100, 1, 0xde, 0x2000);
		final ByteArrayOutputStreamAPCByteWriter writer = new ByteArrayOutputStreamAPCByteWriter();
		PROPERTY.write(writer, attribute);
		final ByteBuffer bytes = ByteBuffer.wrap(writer.data()).order(ByteOrder.LITTLE_ENDIAN);

		assertEquals(112, bytes.capacity());
		assertEquals(4, bytes.getInt(0));
		assertEquals(112, bytes.getInt(4));
		assertEquals(0x11, bytes.getLong(8));
		assertEquals(1000, bytes.getLong(16));
		assertEquals(0x107, bytes.getLong(24));
		assertEquals(0xf, bytes.getLong(32));
		// The flags word must equal the two flag values ORed, 0x402.
		assertEquals(0x402, bytes.getLong(40));
		assertEquals(2, bytes.getInt(48));
		assertEquals(0x56, bytes.getLong(56));
		assertEquals(0xbc, bytes.getLong(80));
		assertEquals(0x100, bytes.getInt(88));
		assertEquals(1, bytes.getInt(92));
		assertEquals(0xde, bytes.getLong(96));
		assertEquals(0x2000, bytes.getInt(104));

		assertEquals(attribute, PROPERTY.read(new ByteBufferAPCByteReader(bytes)));
		// rewind puts the position back at 0 so the constructor starts from the type field.
		assertEquals(attribute, new EventAttribute(bytes.rewind()));
		assertTrue(attribute.isFlagSet(EventAttribute.Flags.FREQ));
		assertFalse(attribute.isFlagSet(EventAttribute.Flags.DISABLED));
	}

	@Test
	void shortAndLongRecordsFollowTheirSize() throws IOException
	{
		// A 64-byte record from an older kernel: fields past config1 read as 0, and the next byte follows.
		final ByteBuffer older = ByteBuffer.allocate(65).order(ByteOrder.LITTLE_ENDIAN);
		// Type 1, size 64, config 7, four zero words up to the flags, wakeup 9 at 48 and 0 at 52,
		// then config1 0x55 ending at byte 64, then the extra byte that must be left unread.
		older.putInt(1).putInt(64).putLong(7).putLong(0).putLong(0).putLong(0).putLong(0).putInt(9).putInt(0)
				.putLong(0x55).put((byte) 0x42).flip();
		final ByteBufferAPCByteReader reader = new ByteBufferAPCByteReader(older);
		final EventAttribute attribute = new EventAttribute(reader);
		assertEquals(64, attribute.getSize());
		assertEquals(0x55, attribute.getConfig1OrBpAddr());
		assertEquals(0, attribute.getConfig2OrBpLen());
		assertEquals(0x42, reader.get());

		// A big-endian 128-byte slot is read through its 112 bytes of known fields and skipped to its end.
		final ByteBuffer newer = ByteBuffer.allocate(129);
		// ByteBuffer defaults to big-endian; position(128) leaves the rest of the slot zero and
		// puts 0x43 just past it.
		newer.putInt(1).putInt(128).putLong(7).position(128);
		newer.put((byte) 0x43);
		final DataInputStream input = new DataInputStream(new ByteArrayInputStream(newer.array()));
		assertEquals(7, new EventAttribute(input, 128).getConfig());
		assertEquals(0x43, input.readByte());
		// With the stream now spent and a size of 40, construction throws IOException.
		assertThrows(IOException.class, () -> new EventAttribute(input, 40));
	}
}
