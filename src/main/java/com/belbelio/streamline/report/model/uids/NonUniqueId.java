package com.belbelio.streamline.report.model.uids;

import com.belbelio.utils.NullChecking;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Represents a Non-Unique Pid or Tid.
 * <p>
 * Note: In case of time-invalid ids (!{@link #validAt(long, long)}, then
 * start and end time can be useful for sorting.
 */
public class NonUniqueId<T extends AbstractPerVmId.PerVmNonUniquePidOrTid> implements Comparable<NonUniqueId<?>> {
	/**
	 * The underscores are digit separators, so the value is 1,000,000,000.
	 */
	public static final long DELTA = 1000__000__000;

	private final long mEndTime;
	private final @NonNull T mId;
	private final @Nullable String mName;
	private final long mStartTime;

	/**
	 * Constructor
	 *
	 * @param startTime the time from which the id is valid
	 * @param endTime the time up to which the id is valid
	 * @param id the pid or tid
	 * @param name the name, or null; an empty name is stored as null
	 */
	public NonUniqueId(long startTime, long endTime, @NonNull T id, @Nullable String name) {
		super();
		this.mStartTime = startTime;
		this.mEndTime = endTime;
		this.mId = id;
		// Empty and null names behave the same way. Both make getNameOrUnresolved fall back to the
		// unresolved text.
		this.mName = (name == null || name.isEmpty()) ? null : name;
	}

	/**
	 * Two ids with the same pid/tid compare equal when either one's start lies in the other's
	 * range. For example, 5 [100-200] and 5 [150-300] give 0, while 5 [100-200] and 5 [250-300]
	 * give -1.
	 */
	@Override
	public int compareTo(NonUniqueId<?> that) {
		// First, sort by pid/tid
		int ret = this.mId.compareTo(that.mId);
		if (ret != 0) {
			return ret;
		}

		// Must overlap
		if (!(this.validAt(that.mStartTime, 0) || that.validAt(this.mStartTime, 0))) {
			// Finally by time
			return Long.compare(this.mStartTime, that.mStartTime);
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof NonUniqueId) {
			// Equality follows compareTo: the same pid/tid with overlapping times.
			return this.compareTo((NonUniqueId<?>) obj) == 0;
		}
		return false;
	}

	public long getEndTime() {
		return this.mEndTime;
	}

	public @NonNull T getId() {
		return this.mId;
	}

	public @Nullable String getName() {
		return this.mName;
	}

	public @NonNull String getNameOrUnresolved() {
		return NullChecking.neverNullOr(this.mName, Messages.NonUniqueId_UNRESOLVED);
	}

	public long getStartTime() {
		return this.mStartTime;
	}

	/**
	 * Objects that are equal under compareTo can have different times, so hashing only the id
	 * keeps equal objects in the same bucket.
	 */
	@Override
	public int hashCode() {
		// Note: Name or StartTime/EndTime must NOT be part of hash!
		return this.mId.hashCode();
	}

	@Override
	public String toString() {
		return this.getId() + ": " + this.getNameOrUnresolved() + " [" + this.getStartTime() + "-" + this.getEndTime()
				+ "]";
	}

	/**
	 * Both ends are inclusive, and expansion extends only the end. With start 100 and end 200,
	 * validAt(250, 50) is true because 250 - 50 = 200.
	 */
	public boolean validAt(long time, long expansion) {
		return time >= this.mStartTime && time - expansion <= this.mEndTime;
	}
}
