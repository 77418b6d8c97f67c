/*
 * Each table is indexed by a Linux perf ABI number: the event type, the config of a hardware or
 * software event, or a bit position of sample_type or read_format. getEventName tries the name
 * tables and falls back to type and hex config, and the two bit-mask formatters share
 * bitsToString. TypeAndConfig is a value type with equals and hashCode, usable as a map key.
 */
package com.belbelio.streamline.perf.records;

import java.util.Objects;
import java.util.StringJoiner;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Names of Linux perf event types, events, sample_type bits and read_format bits.
 */
public final class EventAndPmuNames
{
	/**
	 * Indexed by perf_event_attr.type, from 0 hardware to 5 breakpoint.
	 */
	private static final String[] TYPE_NAMES = { "hardware", "software", "tracepoint", "hw-cache", "raw",
			"breakpoint" };
	/**
	 * Indexed by config for type 0, in PERF_COUNT_HW_* order.
	 */
	private static final String[] HARDWARE_NAMES = { "cpu-cycles", "instructions", "cache-references",
			"cache-misses", "branch-instructions", "branch-misses", "bus-cycles", "stalled-cycles-frontend",
			"stalled-cycles-backend", "ref-cycles" };
	/**
	 * Indexed by config for type 1, in PERF_COUNT_SW_* order.
	 */
	private static final String[] SOFTWARE_NAMES = { "cpu-clock", "task-clock", "page-faults", "context-switches",
			"cpu-migrations", "minor-faults", "major-faults", "alignment-faults", "emulation-faults", "dummy",
			"bpf-output" };
	/**
	 * Entry n names sample_type bit n; bit 7 is CPU.
	 */
	private static final String[] SAMPLE_TYPE_NAMES = { "IP", "TID", "TIME", "ADDR", "READ", "CALLCHAIN", "ID",
			"CPU", "PERIOD", "STREAM_ID", "RAW", "BRANCH_STACK", "REGS_USER", "STACK_USER", "WEIGHT", "DATA_SRC",
			"IDENTIFIER", "TRANSACTION", "REGS_INTR", "PHYS_ADDR", "AUX", "CGROUP", "DATA_PAGE_SIZE",
			"CODE_PAGE_SIZE", "WEIGHT_STRUCT" };
	/**
	 * Entry n names read_format bit n, matching the ReadFormat FORMAT_* constants 1 to 16.
	 */
	private static final String[] READ_FORMAT_NAMES = { "TOTAL_TIME_ENABLED", "TOTAL_TIME_RUNNING", "ID", "GROUP",
			"LOST" };

	/**
	 * A perf event attribute's type and config.
	 */
	public static final class TypeAndConfig
	{
		public final int type;
		public final long config;

		public TypeAndConfig(int type, long config)
		{
			this.type = type;
			this.config = config;
		}

		@Override
		public boolean equals(Object obj)
		{
			return (obj instanceof TypeAndConfig) && ((TypeAndConfig) obj).type == type
					&& ((TypeAndConfig) obj).config == config;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(Integer.valueOf(type), Long.valueOf(config));
		}

		@Override
		public String toString()
		{
			return getEventName(this);
		}
	}

	private EventAndPmuNames()
	{
	}

	/**
	 * @return the name of a hardware or software event, or null for any other
	 */
	public static @Nullable String getPerfEventName(@NonNull TypeAndConfig typeAndConfig)
	{
		final String[] names = typeAndConfig.type == 0 ? HARDWARE_NAMES
				: typeAndConfig.type == 1 ? SOFTWARE_NAMES : null;
		// Other types, or a config outside the table such as a negative one or hardware config 12,
		// give null.
		if (names == null || typeAndConfig.config < 0 || typeAndConfig.config >= names.length)
		{
			return null;
		}
		return names[(int) typeAndConfig.config];
	}

	/**
	 * @return the event's name, or its type and config in hex, e.g. "raw:0x11"
	 */
	public static @NonNull String getEventName(@NonNull TypeAndConfig typeAndConfig)
	{
		final String name = getPerfEventName(typeAndConfig);
		if (name != null)
		{
			return name;
		}
		final int type = typeAndConfig.type;
		// A type outside TYPE_NAMES is shown in decimal, so type 8 with config 27 gives "8:0x1b".
		// Hardware config 20 gives "hardware:0x14".
		final String typeName = type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : Integer.toString(type);
		return typeName + ":0x" + Long.toHexString(typeAndConfig.config);
	}

	public static @NonNull String sampleTypeToString(long sampleType)
	{
		return bitsToString(sampleType, SAMPLE_TYPE_NAMES);
	}

	public static @NonNull String readFormatToString(long readFormat)
	{
		return bitsToString(readFormat, READ_FORMAT_NAMES);
	}

	/**
	 * Joins the names of the set bits with '|', unnamed bits as hex, e.g. "IP|TID|0x80000000".
	 */
	private static @NonNull String bitsToString(long bits, String[] names)
	{
		final StringJoiner joiner = new StringJoiner("|");
		for (int bit = 0; bit < 64; bit++)
		{
			// Every bit is tested, so 0x87 gives "IP|TID|TIME|CPU". A read_format of 0x20 gives
			// "0x20" because it lies past the names, and no set bits give an empty string.
			if ((bits & (1L << bit)) != 0)
			{
				joiner.add(bit < names.length ? names[bit] : "0x" + Long.toHexString(1L << bit));
			}
		}
		return joiner.toString();
	}
}
