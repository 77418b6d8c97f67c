/*
 * Parses a version string into two integers and orders versions by major, then minor; equality and
 * hashing follow that order.
 */
package com.belbelio.streamline.common.xml.spe;

import org.eclipse.jdt.annotation.NonNull;

/** An SPE architecture version "major.minor", e.g. "1.2". */
public final class SpeVersion implements Comparable<@NonNull SpeVersion> {
	/** SPE v1.2, which added the inverted event filter */
	public static final @NonNull SpeVersion V1P2 = new SpeVersion("1.2");

	private final int major;
	private final int minor;

	/** Reads "major" or "major.minor"; a part that is no number counts as 0. */
	public SpeVersion(@NonNull String version) {
		// Only the first dot splits, and each part is trimmed. Examples: 1.2.3 gives minor 0,
		// since 2.3 is no integer; 3 gives 3.0; a part that is text gives 0.
		int dot = version.indexOf('.');
		major = parsePart((dot < 0) ? version : version.substring(0, dot));
		minor = (dot < 0) ? 0 : parsePart(version.substring(dot + 1));
	}

	private static int parsePart(@NonNull String part) {
		try {
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public int compareTo(@NonNull SpeVersion o) {
		int result = Integer.compare(major, o.major);
		return (result != 0) ? result : Integer.compare(minor, o.minor);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof SpeVersion v) && compareTo(v) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * major + minor;
	}

	@Override
	public String toString() {
		// Always prints both parts, so a version read from 3 prints 3.0.
		return major + "." + minor;
	}
}
