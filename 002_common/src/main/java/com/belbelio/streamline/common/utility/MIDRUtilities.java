package com.belbelio.streamline.common.utility;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads the fields of a CPU id (bits 19:12 the implementer, bits 11:0 the primary part number, as in the
 * Arm main ID register).
 */
public final class MIDRUtilities {
	/**
	 * Implementer codes.
	 */
	public enum Implementer {
		ARM(0x41, "Arm"), //$NON-NLS-1$
		BROADCOM(0x42, "Broadcom"), //$NON-NLS-1$
		CAVIUM(0x43, "Cavium"), //$NON-NLS-1$
		FUJITSU(0x46, "Fujitsu"), //$NON-NLS-1$
		HISILICON(0x48, "HiSilicon"), //$NON-NLS-1$
		NVIDIA(0x4E, "NVIDIA"), //$NON-NLS-1$
		APM(0x50, "Applied Micro"), //$NON-NLS-1$
		QUALCOMM(0x51, "Qualcomm"), //$NON-NLS-1$
		SAMSUNG(0x53, "Samsung"), //$NON-NLS-1$
		MARVELL(0x56, "Marvell"), //$NON-NLS-1$
		APPLE(0x61, "Apple"), //$NON-NLS-1$
		ARM_CHINA(0x63, "Arm China"), //$NON-NLS-1$
		INTEL(0x69, "Intel"), //$NON-NLS-1$
		AMPERE(0xC0, "Ampere"); //$NON-NLS-1$

		/** The implementer code. */
		public final int id;
		/** The implementer's name. */
		public final @NonNull String displayName;

		Implementer(int id, @NonNull String displayName) {
			this.id = id;
			this.displayName = displayName;
		}
	}

	private MIDRUtilities() {
	}

	/** @return the implementer code of {@code cpuId} */
	public static int getImplementerFromCpuid(int cpuId) {
		return (cpuId >>> 12) & 0xff;
	}

	/** @return the name of the implementer with code {@code implementer}, or null if not known */
	public static @Nullable String getImplementerName(int implementer) {
		for (Implementer i : Implementer.values()) {
			if (i.id == implementer) {
				return i.displayName;
			}
		}
		return null;
	}
}
