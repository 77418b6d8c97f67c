/*
 * Represents a three-part version and packs it into one 32-bit int, with major in bits 22–31,
 * minor in bits 12–21 and patch in bits 0–11. The factory methods decode such ints and toInt
 * encodes them. Ordering and hashing both work on the packed form.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.external.mipe;

import org.eclipse.jdt.annotation.NonNull;

public final class MipeVersion implements Comparable<MipeVersion> {
    public final int major;
    public final int minor;
    public final int patch;
    public static final @NonNull MipeVersion ONE = new MipeVersion(1, 0, 0);
    public static final @NonNull MipeVersion ZERO = new MipeVersion(0, 0, 0);

    /**
     * Values 0 to 4 are taken as a bare major version, so 3 gives 3.0.0. Any other value is
     * decoded as a packed int, which is expected to hold major 5 or more.
     */
    public static @NonNull MipeVersion fromTiebreak(int value) {
        if (value < 5 && value >= 0) {
            return new MipeVersion(value, 0, 0);
        }
        final int patch = value & 0xFFF;
        final int minor = (value >>> 12) & 0x3FF;
        final int major = (value >>> 22) & 0x3FF;
        assert major >= 0x5;
        return new MipeVersion(major, minor, patch);
    }

    public static @NonNull MipeVersion fromVersionInt(int value) {
        final int patch = value & 0xFFF;
        final int minor = (value >>> 12) & 0x3FF;
        final int major = (value >>> 22) & 0x3FF;
        return new MipeVersion(major, minor, patch);
    }

    /**
     * Gives the largest version for this major, with minor and patch at their field maxima of 1023
     * and 4095.
     */
    public static @NonNull MipeVersion maxForMajor(int major) {
        return new MipeVersion(major, 0x3FF, 0xFFF);
    }

    public static @NonNull MipeVersion minForMajor(int major) {
        return new MipeVersion(major, 0, 0);
    }

    public MipeVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    @Override
    public int compareTo(@NonNull MipeVersion o) {
        // Unsigned comparison keeps majors of 512 and above, which set the sign bit, ordered after
        // smaller majors.
        return Integer.compareUnsigned(toInt(), o.toInt());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof MipeVersion) {
            MipeVersion other = (MipeVersion) obj;
            return major == other.major && minor == other.minor && patch == other.patch;
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return toInt();
    }

    /**
     * Each field is masked to its width before shifting. For example, major 1, minor 1 and patch 3
     * give 0x00401003, and fromVersionInt of that returns 1.1.3 again.
     */
    public int toInt() {
        return ((major & 0x3FF) << 22) | ((minor & 0x3FF) << 12) | (patch & 0xFFF);
    }

    @Override
    public @NonNull String toString() {
        return String.format("MipeVersion [major=%s, minor=%s, patch=%s]", major, minor, patch);
    }
}
