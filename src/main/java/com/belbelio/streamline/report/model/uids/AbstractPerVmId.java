/*
 * Pairs an id with the unique id of its virtual machine, so equal ids from different machines stay
 * apart as map keys and in sorted order.
 */
package com.belbelio.streamline.report.model.uids;

/**
 * An id that is only unique within one virtual machine, so it is kept with that machine's unique id.
 */
public abstract class AbstractPerVmId {
	/** The unique id of the virtual machine */
	public final long vmUID;
	/** The id within that machine */
	public final int id;

	protected AbstractPerVmId(long vmUID, int id) {
		this.vmUID = vmUID;
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		// The exact class match keeps two subclasses with the same numbers unequal.
		return obj != null && obj.getClass() == getClass() && ((AbstractPerVmId) obj).vmUID == vmUID
				&& ((AbstractPerVmId) obj).id == id;
	}

	@Override
	public int hashCode() {
		// For vmUID 1 and id 5 the hash is 1 * 31 + 5 = 36.
		return Long.hashCode(vmUID) * 31 + id;
	}

	@Override
	public String toString() {
		// Shows only the id, so values from different machines can print alike.
		return Integer.toString(id);
	}

	/**
	 * A pid or tid as the target reports it: it can be reused over time.
	 */
	public static final class PerVmNonUniquePidOrTid extends AbstractPerVmId
			implements Comparable<PerVmNonUniquePidOrTid> {
		/**
		 * @param vmUID the unique id of the virtual machine
		 * @param pidOrTid the pid or tid
		 */
		public PerVmNonUniquePidOrTid(long vmUID, int pidOrTid) {
			super(vmUID, pidOrTid);
		}

		/** Orders by machine, then by id. */
		@Override
		public int compareTo(PerVmNonUniquePidOrTid that) {
			int ret = Long.compare(vmUID, that.vmUID);
			return ret != 0 ? ret : Integer.compare(id, that.id);
		}
	}
}
