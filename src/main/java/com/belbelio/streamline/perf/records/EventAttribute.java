/*
 * Parses, compares and writes a fixed-layout event attribute record of 48 to 112 meaningful bytes.
 * Every binary source is wrapped in an IDataInput adapter and handed to one private constructor.
 * That constructor reads the 48-byte header, then reads each optional field only when the record's
 * size covers it, and finally skips any trailing bytes so the stream is left at the next record.
 * Binary output always uses the full 112-byte layout, and the XML constructor and
 * write(XMLGenerator) use the same attribute names in both directions. Static helpers check that a
 * group of attributes agrees on the sample-type bits that matter.
 */
package com.belbelio.streamline.perf.records;

import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

@SuppressWarnings("nls")
public class EventAttribute
{
	/**
	 * Each constant's value is the single-bit mask 1L << bit; for example PRECISE_IP_BIT0 (bit 15)
	 * has value 0x8000, and together with PRECISE_IP_BIT1 it forms a two-bit field within
	 * flagBits.
	 */
	public enum Flags
	{
		DISABLED(0),
		INHERIT(1),
		PINNED(2),
		EXCLUSIVE(3),
		EXCLUDE_USER(4),
		EXCLUDE_KERNEL(5),
		EXCLUDE_HV(6),
		EXCLUDE_IDLE(7),
		MMAP(8),
		COMM(9),
		FREQ(10),
		INHERIT_STAT(11),
		ENABLE_ON_EXEC(12),
		TASK(13),
		WATERMARK(14),
		PRECISE_IP_BIT0(15),
		PRECISE_IP_BIT1(16),
		MMAP_DATA(17),
		SAMPLE_ID_ALL(18),
		EXCLUDE_HOST(19),
		EXCLUDE_GUEST(20),
		EXCLUDE_CALLCHAIN_KERNEL(21), EXCLUDE_CALLCHAIN_USER(22),
		MMAP2(23),
		COMM_EXEC(24),
		USE_CLOCKID(25),
		CONTEXT_SWITCH(26);

		public final int bit;
		public final long value;

		private Flags(int bit)
		{
			this.bit = bit;
			value = 1L << bit;
		}
	}

	/**
	 * Lets the parsing constructor read from any source. Byte order is set by the adapter: the
	 * IAPCByteReader adapter reads little-endian, DataInput is big-endian, and a ByteBuffer uses
	 * whatever order the buffer is set to.
	 */
	public interface IDataInput
	{
		public int readInt() throws IOException;

		long readLong() throws IOException;

		void skipBytes(int byteCount) throws IOException;
	}

	public interface IDataOutput
	{
		public void writeInt(int intValue) throws IOException;

		void writeLong(long longValue) throws IOException;
	}

	private final static class APCByteReaderInputAdapter implements IDataInput
	{
		private final @NonNull IAPCByteReader input;

		public APCByteReaderInputAdapter(@NonNull IAPCByteReader input)
		{
			this.input = input;
		}

		@Override
		public int readInt() throws IOException
		{
			return input.getLEInt();
		}

		@Override
		public long readLong() throws IOException
		{
			return input.getLELong();
		}

		@Override
		public void skipBytes(int byteCount) throws IOException
		{
			input.skipBytes(byteCount);
		}
	}

	/**
	 * Turns ByteBuffer runtime exceptions into IOException, so every adapter reports a short or
	 * bad read the same way.
	 */
	private final static class ByteBufferDataInputAdapter implements IDataInput
	{
		private final @NonNull ByteBuffer buffer;

		public ByteBufferDataInputAdapter(@NonNull ByteBuffer buffer)
		{
			this.buffer = buffer;
		}

		@Override
		public int readInt() throws IOException
		{
			try
			{
				return buffer.getInt();
			}
			catch (BufferUnderflowException | ReadOnlyBufferException e)
			{
				throw new IOException(e);
			}
		}

		@Override
		public long readLong() throws IOException
		{
			try
			{
				return buffer.getLong();
			}
			catch (BufferUnderflowException | ReadOnlyBufferException e)
			{
				throw new IOException(e);
			}
		}

		@Override
		public void skipBytes(int byteCount) throws IOException
		{
			try
			{
				// Rejecting a negative count here, and moving past the limit below, both raise
				// IllegalArgumentException, which the catch then wraps as IOException.
				if (byteCount < 0)
				{
					throw new IllegalArgumentException();
				}
				buffer.position(buffer.position() + byteCount);
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException(e);
			}
		}
	}

	private final static class DataInputAdapter implements IDataInput
	{
		private final @NonNull DataInput input;

		public DataInputAdapter(@NonNull DataInput input)
		{
			this.input = input;
		}

		@Override
		public int readInt() throws IOException
		{
			return input.readInt();
		}

		@Override
		public long readLong() throws IOException
		{
			return input.readLong();
		}

		@Override
		public void skipBytes(int byteCount) throws IOException
		{
			input.skipBytes(byteCount);
		}
	}

	private final static class DataOutputAdapter implements IDataOutput
	{
		private final @NonNull DataOutput output;

		public DataOutputAdapter(@NonNull DataOutput output)
		{
			this.output = output;
		}

		@Override
		public void writeInt(int intValue) throws IOException
		{
			output.writeInt(intValue);
		}

		@Override
		public void writeLong(long longValue) throws IOException
		{
			output.writeLong(longValue);
		}
	}

	/**
	 * Bits outside this mask, apart from bit 16 (0x10000), are ignored when sample types are
	 * compared.
	 */
	private final static long SAMPLE_TYPE_MASK = 0x2cfL;

	/**
	 * Keeps only the compared bits. For example, 0x10107 & (0x2cf | 0x10000) = 0x10007.
	 */
	public static long makeSampleTypeIdMask(long sampleType)
	{
		return sampleType & (EventAttribute.SAMPLE_TYPE_MASK | 0x10000L);
	}

	/**
	 * Uses the raw sample type of the first attribute as the reference and checks each later
	 * attribute against it. Returns null on the first mismatch, or the reference masked by
	 * makeSampleTypeIdMask. An empty collection returns 0 rather than null.
	 */
	public static @Nullable Long validateSampleType(@NonNull Collection<@NonNull EventAttribute> attributes)
	{
		long result = 0;
		boolean first = true;
		for (EventAttribute attr : attributes)
		{
			if (first)
			{
				result = attr.getSampleType();
				first = false;
			}
			else
			{
				if (!EventAttribute.validateSampleType(attr, result))
				{
					return null;
				}
			}
		}
		return EventAttribute.makeSampleTypeIdMask(result);
	}

	public static boolean validateSampleType(@NonNull EventAttribute attr, long idMask)
	{
		// Bit 0x10000 must match in both values. When it is set, no other bits are compared.
		if ((idMask & 0x10000L) != (attr.getSampleType() & 0x10000L))
		{
			return false;
		}
		// When bit 0x10000 is clear, all bits in SAMPLE_TYPE_MASK must match exactly.
		if ((idMask & 0x10000L) == 0
				&& (idMask & EventAttribute.SAMPLE_TYPE_MASK) != (attr.getSampleType()
						& EventAttribute.SAMPLE_TYPE_MASK))
		{
			return false;
		}
		return true;
	}

	public EventAttribute(@NonNull ByteBuffer input) throws IOException
	{
		this(new ByteBufferDataInputAdapter(input), null);
	}

	public EventAttribute(@NonNull DataInput input) throws IOException
	{
		this(new DataInputAdapter(input), null);
	}

	public EventAttribute(@NonNull DataInput input, int attrSize) throws IOException
	{
		this(new DataInputAdapter(input), attrSize);
	}

	public EventAttribute(@NonNull IDataInput input) throws IOException
	{
		this(input, (@Nullable Integer) null);
	}

	/**
	 * Size is fixed at 112 to match the layout that write(IDataOutput) emits.
	 */
	public EventAttribute(int type, long config, long sampleFreqOrPeriod, long sampleType, long readFormat,
			long flagBits, int wakeupEventsOrWatermark, int bpType, long config1OrBpAddr, long config2OrBpLen,
			long branchSampleType, long sampleRegsUser, int sampleStackUser, int clockId, long sampleRegsIntr,
			int auxWatermark)
	{
		this.size = 112;
		this.auxWatermark = auxWatermark;
		this.bpType = bpType;
		this.branchSampleType = branchSampleType;
		this.clockId = clockId;
		this.config = config;
		this.config1OrBpAddr = config1OrBpAddr;
		this.config2OrBpLen = config2OrBpLen;
		this.flagBits = flagBits;
		this.readFormat = readFormat;
		this.sampleFreqOrPeriod = sampleFreqOrPeriod;
		this.sampleRegsIntr = sampleRegsIntr;
		this.sampleRegsUser = sampleRegsUser;
		this.sampleStackUser = sampleStackUser;
		this.sampleType = sampleType;
		this.type = type;
		this.wakeupEventsOrWatermark = wakeupEventsOrWatermark;
	}

	/**
	 * Size is taken as stored rather than forced to 112, so a record loaded here can keep whatever
	 * size it was saved with.
	 */
	public EventAttribute(@NonNull XMLParser xml)
	{
		this.auxWatermark = xml.getIntegerAttribute("auxWatermark");
		this.bpType = xml.getIntegerAttribute("bpType");
		this.branchSampleType = xml.getLongAttribute("branchSampleType");
		this.clockId = xml.getIntegerAttribute("clockId");
		this.config = xml.getLongAttribute("config");
		this.config1OrBpAddr = xml.getLongAttribute("config1OrBpAddr");
		this.config2OrBpLen = xml.getLongAttribute("config2OrBpLen");
		this.flagBits = xml.getLongAttribute("flagBits");
		this.readFormat = xml.getLongAttribute("readFormat");
		this.sampleFreqOrPeriod = xml.getLongAttribute("sampleFreqOrPeriod");
		this.sampleRegsIntr = xml.getLongAttribute("sampleRegsIntr");
		this.sampleRegsUser = xml.getLongAttribute("sampleRegsUser");
		this.sampleStackUser = xml.getIntegerAttribute("sampleStackUser");
		this.sampleType = xml.getLongAttribute("sampleType");
		this.size = xml.getIntegerAttribute("size");
		this.type = xml.getIntegerAttribute("type");
		this.wakeupEventsOrWatermark = xml.getIntegerAttribute("wakeupEventsOrWatermark");
	}

	/**
	 * attrSize, when given, is the space the record occupies in the stream. It caps how much is
	 * read and how much is skipped. When it is null, the record's own size field decides both.
	 */
	private EventAttribute(@NonNull IDataInput input, @Nullable Integer attrSize) throws IOException
	{
		int alignedSize;

		if ((attrSize != null) && (attrSize < 48))
		{
			throw new IOException("Unexpectedly small attrSize: " + attrSize);
		}

		// The header is read unconditionally, so even a record whose size field is below 48
		// consumes 48 bytes here.
		type = input.readInt();
		size = input.readInt();
		config = input.readLong();
		sampleFreqOrPeriod = input.readLong();
		sampleType = input.readLong();
		readFormat = input.readLong();
		flagBits = input.readLong();
		assert (attrSize == null) || (size <= attrSize) : "size = "+size+", attrSize = "+attrSize;

		// With attrSize 64 and size 112, readSize is 64. Fields are read up to config1OrBpAddr,
		// and every later field stays 0.
		final int readSize = attrSize != null ? Math.min(size, attrSize.intValue()) : size;

		// Optional fields are only read when the record is large enough to contain them
		alignedSize = 48;
		wakeupEventsOrWatermark = (readSize >= 52) ? input.readInt() : 0;
		alignedSize = readSize >= 52 ? 52 : alignedSize;
		bpType = (readSize >= 56) ? input.readInt() : 0;
		alignedSize = readSize >= 56 ? 56 : alignedSize;
		config1OrBpAddr = (readSize >= 64) ? input.readLong() : 0L;
		alignedSize = readSize >= 64 ? 64 : alignedSize;
		config2OrBpLen = (readSize >= 72) ? input.readLong() : 0L;
		alignedSize = readSize >= 72 ? 72 : alignedSize;
		branchSampleType = (readSize >= 80) ? input.readLong() : 0L;
		alignedSize = readSize >= 80 ? 80 : alignedSize;
		sampleRegsUser = (readSize >= 88) ? input.readLong() : 0L;
		alignedSize = readSize >= 88 ? 88 : alignedSize;
		sampleStackUser = (readSize >= 92) ? input.readInt() : 0;
		alignedSize = readSize >= 92 ? 92 : alignedSize;
		clockId = (readSize >= 96) ? input.readInt() : 0;
		alignedSize = readSize >= 96 ? 96 : alignedSize;
		sampleRegsIntr = (readSize >= 104) ? input.readLong() : 0L;
		alignedSize = readSize >= 104 ? 104 : alignedSize;
		auxWatermark = (readSize >= 108) ? input.readInt() : 0;
		alignedSize = readSize >= 108 ? 108 : alignedSize;

		// There is more attrs structures in later kernels, don't care about them for now but skip over them
		assert (attrSize == null) || (attrSize >= alignedSize);
		// For example, size 112 with no attrSize reads through auxWatermark (offset 108) and then
		// skips the 4 padding bytes. Size 120 would skip 12 bytes.
		if (attrSize != null)
		{
			input.skipBytes(attrSize - alignedSize);
		}
		else
		{
			input.skipBytes(size - alignedSize);
		}
	}

	/**
	 * Passes no attrSize, so the size field in the stream alone controls how far the reader
	 * advances.
	 */
	public EventAttribute(@NonNull IAPCByteReader input) throws IOException
	{
		this(new APCByteReaderInputAdapter(input));
	}

	@Override
	public boolean equals(Object obj)
	{
		// Every field takes part, including size. A record parsed with size 120 is therefore not
		// equal to an otherwise identical one built by the field constructor, which uses size 112.
		if (obj instanceof EventAttribute)
		{
			EventAttribute that = (EventAttribute) obj;

			if ((this.auxWatermark == that.auxWatermark) && (this.bpType == that.bpType)
					&& (this.branchSampleType == that.branchSampleType) && (this.clockId == that.clockId)
					&& (this.config == that.config) && (this.config1OrBpAddr == that.config1OrBpAddr)
					&& (this.config2OrBpLen == that.config2OrBpLen) && (this.flagBits == that.flagBits)
					&& (this.readFormat == that.readFormat) && (this.sampleFreqOrPeriod == that.sampleFreqOrPeriod)
					&& (this.sampleRegsIntr == that.sampleRegsIntr) && (this.sampleRegsUser == that.sampleRegsUser)
					&& (this.sampleStackUser == that.sampleStackUser) && (this.sampleType == that.sampleType)
					&& (this.size == that.size) && (this.type == that.type)
					&& (this.wakeupEventsOrWatermark == that.wakeupEventsOrWatermark))
			{
				return true;
			}
		}
		return false;
	}

	public int getAuxWatermark()
	{
		return auxWatermark;
	}

	public int getBpType()
	{
		return bpType;
	}

	public long getBranchSampleType()
	{
		return branchSampleType;
	}

	public int getClockId()
	{
		return clockId;
	}

	public long getConfig()
	{
		return config;
	}

	public long getConfig1OrBpAddr()
	{
		return config1OrBpAddr;
	}

	public long getConfig2OrBpLen()
	{
		return config2OrBpLen;
	}

	public long getFlagBits()
	{
		return flagBits;
	}

	public long getReadFormat()
	{
		return readFormat;
	}

	public long getSampleFreqOrPeriod()
	{
		return sampleFreqOrPeriod;
	}

	public long getSampleRegsIntr()
	{
		return sampleRegsIntr;
	}

	public long getSampleRegsUser()
	{
		return sampleRegsUser;
	}

	public int getSampleStackUser()
	{
		return sampleStackUser;
	}

	public long getSampleType()
	{
		return sampleType;
	}

	public int getSize()
	{
		return size;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * Builds a new TypeAndConfig pair on each call; toString uses it to look up the event name.
	 */
	public EventAndPmuNames.@NonNull TypeAndConfig getTypeAndConfig()
	{
		return new EventAndPmuNames.TypeAndConfig(type, config);
	}

	public int getWakeupEventsOrWatermark()
	{
		return wakeupEventsOrWatermark;
	}

	/**
	 * Uses the same fields as equals, so equal records hash equally. Each long is folded to an int
	 * by XORing its high and low 32 bits.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + auxWatermark;
		result = prime * result + bpType;
		result = prime * result + (int) (branchSampleType ^ (branchSampleType >>> 32));
		result = prime * result + clockId;
		result = prime * result + (int) (config ^ (config >>> 32));
		result = prime * result + (int) (config1OrBpAddr ^ (config1OrBpAddr >>> 32));
		result = prime * result + (int) (config2OrBpLen ^ (config2OrBpLen >>> 32));
		result = prime * result + (int) (flagBits ^ (flagBits >>> 32));
		result = prime * result + (int) (readFormat ^ (readFormat >>> 32));
		result = prime * result + (int) (sampleFreqOrPeriod ^ (sampleFreqOrPeriod >>> 32));
		result = prime * result + (int) (sampleRegsIntr ^ (sampleRegsIntr >>> 32));
		result = prime * result + (int) (sampleRegsUser ^ (sampleRegsUser >>> 32));
		result = prime * result + sampleStackUser;
		result = prime * result + (int) (sampleType ^ (sampleType >>> 32));
		result = prime * result + size;
		result = prime * result + type;
		result = prime * result + wakeupEventsOrWatermark;
		return result;
	}

	/**
	 * Same test as flagBits & flag.value.
	 */
	public boolean isFlagSet(Flags flag)
	{
		if ((flagBits & (1L << flag.bit)) != 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		// Flag bits and the two config values are printed as hex without leading zeros after the
		// literal 0x prefix.
		return String.format(
				"EventAttribute [%s, size=%s, sampleType=%s, readFormat=%s, flagBits=0x%s, config1OrBpAddr=0x%s, config2OrBpLen=0x%s]",
				EventAndPmuNames.getEventName(getTypeAndConfig()), Integer.valueOf(size),
				EventAndPmuNames.sampleTypeToString(sampleType), EventAndPmuNames.readFormatToString(readFormat),
				Long.toHexString(flagBits), Long.toHexString(config1OrBpAddr), Long.toHexString(config2OrBpLen));
	}

	public void write(@NonNull DataOutput output) throws IOException
	{
		write(new DataOutputAdapter(output));
	}

	/**
	 * Always writes the full 112-byte layout and a size field of 112, whatever size was read.
	 * Fields that were absent from a shorter input record are written as their default 0. The
	 * final writeInt(0) pads from offset 108 to 112.
	 */
	public void write(@NonNull IDataOutput output) throws IOException
	{
		output.writeInt(type);
		output.writeInt(112);
		output.writeLong(config);
		output.writeLong(sampleFreqOrPeriod);
		output.writeLong(sampleType);
		output.writeLong(readFormat);
		output.writeLong(flagBits);
		output.writeInt(wakeupEventsOrWatermark);
		output.writeInt(bpType);
		output.writeLong(config1OrBpAddr);
		output.writeLong(config2OrBpLen);
		output.writeLong(branchSampleType);
		output.writeLong(sampleRegsUser);
		output.writeInt(sampleStackUser);
		output.writeInt(clockId);
		output.writeLong(sampleRegsIntr);
		output.writeInt(auxWatermark);
		output.writeInt(0);
	}

	/**
	 * The attribute names written here must stay identical to those read by the XMLParser
	 * constructor, or round-tripping loses fields.
	 */
	public void write(@NonNull XMLGenerator xml) throws IOException
	{
		xml.addAttribute("auxWatermark", this.auxWatermark);
		xml.addAttribute("bpType", this.bpType);
		xml.addAttribute("branchSampleType", this.branchSampleType);
		xml.addAttribute("clockId", this.clockId);
		xml.addAttribute("config", this.config);
		xml.addAttribute("config1OrBpAddr", this.config1OrBpAddr);
		xml.addAttribute("config2OrBpLen", this.config2OrBpLen);
		xml.addAttribute("flagBits", this.flagBits);
		xml.addAttribute("readFormat", this.readFormat);
		xml.addAttribute("sampleFreqOrPeriod", this.sampleFreqOrPeriod);
		xml.addAttribute("sampleRegsIntr", this.sampleRegsIntr);
		xml.addAttribute("sampleRegsUser", this.sampleRegsUser);
		xml.addAttribute("sampleStackUser", this.sampleStackUser);
		xml.addAttribute("sampleType", this.sampleType);
		xml.addAttribute("size", this.size);
		xml.addAttribute("type", this.type);
		xml.addAttribute("wakeupEventsOrWatermark", this.wakeupEventsOrWatermark);
	}

	/**
	 * All fields are final, so a record never changes after construction. This keeps the equals
	 * and hashCode results stable for use as keys.
	 */
	private final int auxWatermark;
	private final int bpType;
	private final long branchSampleType;
	private final int clockId;
	private final long config;
	private final long config1OrBpAddr;
	private final long config2OrBpLen;
	private final long flagBits;
	private final long readFormat;
	private final long sampleFreqOrPeriod;
	private final long sampleRegsIntr;
	private final long sampleRegsUser;
	private final int sampleStackUser;
	private final long sampleType;
	private final int size;
	private final int type;
	private final int wakeupEventsOrWatermark;
}
