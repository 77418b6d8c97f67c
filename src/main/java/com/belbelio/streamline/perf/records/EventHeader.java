/*
 * A plain immutable holder. The constructor stores type, misc and size as given, without checking
 * them.
 */
package com.belbelio.streamline.perf.records;

/**
 * The Linux perf_event_header that starts each perf ring-buffer record.
 */
public final class EventHeader
{
	/**
	 * PERF_RECORD_* type.
	 */
	public final int type;
	/**
	 * PERF_RECORD_MISC_* bits.
	 */
	public final short misc;
	/**
	 * The record's size in bytes, header included.
	 */
	public final int size;

	public EventHeader(int type, short misc, int size)
	{
		this.type = type;
		this.misc = misc;
		this.size = size;
	}
}
