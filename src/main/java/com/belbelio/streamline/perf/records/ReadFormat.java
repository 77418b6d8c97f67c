/*
 * The constructor pulls words one at a time from an ILongReader, in the order the read_format bits
 * dictate, and keeps the values and ids. write emits the same layout through an ILongWriter, so
 * writing and then reading back gives the same values and ids. The FORMAT_* constants are the bits
 * that select each part.
 */
package com.belbelio.streamline.perf.records;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The values a perf event reads, laid out by its attribute's read_format: with GROUP, a count,
 * [time enabled], [time running], then per event a value, [id], [lost]; otherwise a value, [time
 * enabled], [time running], [id], [lost]. Times and lost counts are read over and not kept.
 */
public final class ReadFormat
{
	public static final long FORMAT_TOTAL_TIME_ENABLED = 1;
	public static final long FORMAT_TOTAL_TIME_RUNNING = 2;
	public static final long FORMAT_ID = 4;
	public static final long FORMAT_GROUP = 8;
	public static final long FORMAT_LOST = 16;

	/**
	 * Source of the block's 64-bit words.
	 */
	public interface ILongReader
	{
		long read() throws IOException;
	}

	/**
	 * Sink of the block's 64-bit words.
	 */
	public interface ILongWriter
	{
		void write(long value) throws IOException;
	}

	/**
	 * The attribute the block belongs to, where known.
	 */
	public final @Nullable EventAttribute attribute;
	private final long @NonNull [] values;
	private final long @NonNull [] ids;

	public ReadFormat(@Nullable EventAttribute attribute, long readFormat, @NonNull ILongReader reader)
			throws IOException
	{
		this.attribute = attribute;
		final boolean hasId = (readFormat & FORMAT_ID) != 0;
		if ((readFormat & FORMAT_GROUP) != 0)
		{
			final long nr = reader.read();
			// Bounds the count before it sizes the arrays, so a bad count gives IOException
			// instead of a huge allocation or a negative size.
			if (nr < 0 || nr > 0x10000)
			{
				throw new IOException("Invalid read_format group size " + nr);
			}
			// In the group layout the times sit between the count and the per-event entries.
			readTimes(readFormat, reader);
			values = new long[(int) nr];
			// Left empty without ID, as getIds documents.
			ids = new long[hasId ? (int) nr : 0];
			for (int i = 0; i < nr; i++)
			{
				values[i] = reader.read();
				if (hasId)
				{
					ids[i] = reader.read();
				}
				if ((readFormat & FORMAT_LOST) != 0)
				{
					reader.read();
				}
			}
		}
		else
		{
			// Without GROUP there is one value, read before the times.
			values = new long[] { reader.read() };
			readTimes(readFormat, reader);
			ids = hasId ? new long[] { reader.read() } : new long[0];
			if ((readFormat & FORMAT_LOST) != 0)
			{
				reader.read();
			}
		}
	}

	private static void readTimes(long readFormat, @NonNull ILongReader reader) throws IOException
	{
		if ((readFormat & FORMAT_TOTAL_TIME_ENABLED) != 0)
		{
			reader.read();
		}
		if ((readFormat & FORMAT_TOTAL_TIME_RUNNING) != 0)
		{
			reader.read();
		}
	}

	public long @NonNull [] getValues()
	{
		return values;
	}

	/**
	 * @return one id per value, or none when read_format has no ID
	 */
	public long @NonNull [] getIds()
	{
		return ids;
	}

	/**
	 * Writes the block that the constructor reads, with zero times and lost counts. Without GROUP
	 * only the first value and id are written.
	 */
	public static void write(long readFormat, long @NonNull [] ids, long @NonNull [] values,
			@NonNull ILongWriter writer) throws IOException
	{
		final boolean group = (readFormat & FORMAT_GROUP) != 0;
		// Without GROUP, count is 1 and the value is written up front, so the loop writes only the
		// id and lost slots. When ID is set, ids must hold at least count entries.
		final int count = group ? values.length : 1;
		if (group)
		{
			writer.write(count);
		}
		else
		{
			writer.write(values[0]);
		}
		if ((readFormat & FORMAT_TOTAL_TIME_ENABLED) != 0)
		{
			writer.write(0);
		}
		if ((readFormat & FORMAT_TOTAL_TIME_RUNNING) != 0)
		{
			writer.write(0);
		}
		// GROUP|ID (12) with values {5, 7} and ids {100, 101} writes 2, 5, 100, 7, 101.
		// TOTAL_TIME_ENABLED|ID (5) with value 9 and id 3 writes 9, 0, 3.
		for (int i = 0; i < count; i++)
		{
			if (group)
			{
				writer.write(values[i]);
			}
			if ((readFormat & FORMAT_ID) != 0)
			{
				writer.write(ids[i]);
			}
			if ((readFormat & FORMAT_LOST) != 0)
			{
				writer.write(0);
			}
		}
	}
}
