/*
 * Extracts and names the implementer field of a CPU id, using a fixed table of known implementer
 * codes.
 */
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
        ARM(0x41, "Arm"),
        BROADCOM(0x42, "Broadcom"),
        CAVIUM(0x43, "Cavium"),
        FUJITSU(0x46, "Fujitsu"),
        HISILICON(0x48, "HiSilicon"),
        NVIDIA(0x4E, "NVIDIA"),
        APM(0x50, "Applied Micro"),
        QUALCOMM(0x51, "Qualcomm"),
        SAMSUNG(0x53, "Samsung"),
        MARVELL(0x56, "Marvell"),
        APPLE(0x61, "Apple"),
        ARM_CHINA(0x63, "Arm China"),
        INTEL(0x69, "Intel"),
        AMPERE(0xC0, "Ampere");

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
        // The unsigned shift and mask keep exactly eight bits, so the result is in 0..255 even for
        // a negative id. For example, 0x41D03 gives 0x41, which getImplementerName maps to "Arm".
        return (cpuId >>> 12) & 0xff;
    }

    /** @return the name of the implementer with code {@code implementer}, or null if not known */
    public static @Nullable String getImplementerName(int implementer) {
        // A linear search over the table; codes not listed, such as 0x99, give null.
        for (Implementer i : Implementer.values()) {
            if (i.id == implementer) {
                return i.displayName;
            }
        }
        return null;
    }
}
