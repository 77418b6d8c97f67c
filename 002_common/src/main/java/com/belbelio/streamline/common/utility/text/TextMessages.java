package com.belbelio.streamline.common.utility.text;

/**
 * Texts of the text utilities: time unit names, singular and plural.
 */
public final class TextMessages {
	public static final String DAY = "day"; //$NON-NLS-1$
	public static final String DAYS = "days"; //$NON-NLS-1$
	public static final String HOUR = "hour"; //$NON-NLS-1$
	public static final String HOURS = "hours"; //$NON-NLS-1$
	public static final String MINUTE = "minute"; //$NON-NLS-1$
	public static final String MINUTES = "minutes"; //$NON-NLS-1$
	public static final String SECOND = "second"; //$NON-NLS-1$
	public static final String SECONDS = "seconds"; //$NON-NLS-1$

	private TextMessages() {
	}
}
