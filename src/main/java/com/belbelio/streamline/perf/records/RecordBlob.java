/*
 * Holds only nested types and cannot be instantiated. SampleId keeps each field boxed, so null
 * marks a field the sample_type left out, distinct from a zero value. SampleRecord adds ip, period
 * and the resolved attribute, and getEventAttribute returns that attribute typed non-null through
 * NullChecking.neverNull.
 */
package com.belbelio.streamline.perf.records;

import com.belbelio.utils.NullChecking;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The parts decoded from a perf ring-buffer record. A field is null where the attribute's
 * sample_type leaves it out.
 */
public final class RecordBlob
{
	private RecordBlob()
	{
	}

	/**
	 * Takes the decoded records.
	 */
	public interface IRecordBlobVisitor
	{
		/**
		 * PERF_SAMPLE_REGS_ABI_*: the width of the sampled registers, NONE when none were taken.
		 */
		enum Abi
		{
			/**
			 * Declared in kernel order, so the ordinals 0, 1 and 2 equal the PERF_SAMPLE_REGS_ABI
			 * values.
			 */
			NONE, ABI_32, ABI_64
		}
	}

	/**
	 * The sample_id trailer of a non-sample record (sample_id_all).
	 */
	public static class SampleId
	{
		public final @Nullable Integer pid;
		public final @Nullable Integer tid;
		public final @Nullable Long time;
		public final @Nullable Long id;
		public final @Nullable Long streamId;
		public final @Nullable Integer cpu;

		public SampleId(@Nullable Integer pid, @Nullable Integer tid, @Nullable Long time, @Nullable Long id,
				@Nullable Long streamId, @Nullable Integer cpu)
		{
			this.pid = pid;
			this.tid = tid;
			this.time = time;
			this.id = id;
			this.streamId = streamId;
			this.cpu = cpu;
		}

		/**
		 * @return the id of the event's attribute
		 */
		public @Nullable Long getAttributeId()
		{
			// Same value as the id field, the record's event id.
			return id;
		}
	}

	/**
	 * A PERF_RECORD_SAMPLE record, with the attribute its id names where known.
	 */
	public static final class SampleRecord extends SampleId
	{
		public final @Nullable Long ip;
		public final @Nullable Long period;
		/**
		 * Null when no attribute is known for the id.
		 */
		public final @Nullable EventAttribute attribute;

		public SampleRecord(@Nullable Integer pid, @Nullable Integer tid, @Nullable Long time, @Nullable Long id,
				@Nullable Long streamId, @Nullable Integer cpu, @Nullable Long ip, @Nullable Long period,
				@Nullable EventAttribute attribute)
		{
			super(pid, tid, time, id, streamId, cpu);
			this.ip = ip;
			this.period = period;
			this.attribute = attribute;
		}

		public @NonNull EventAttribute getEventAttribute()
		{
			return NullChecking.neverNull(attribute);
		}
	}
}
