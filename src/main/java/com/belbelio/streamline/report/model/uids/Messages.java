/*
 * Holds the text shown for an unnamed pid or tid; the class is never instantiated.
 */
package com.belbelio.streamline.report.model.uids;

import org.eclipse.jdt.annotation.NonNull;

/** Texts of the unique id model. */
public final class Messages {
	/** The name shown for a pid or tid whose name is not known */
	public static @NonNull String NonUniqueId_UNRESOLVED = "<unresolved>";

	private Messages() {
	}
}
