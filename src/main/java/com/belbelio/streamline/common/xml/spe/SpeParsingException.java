/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.belbelio.streamline.common.xml.spe;

/** Thrown when an SPE description or configuration cannot be read. */
public class SpeParsingException extends Exception {
	private static final long serialVersionUID = 1L;

	public SpeParsingException(String message) {
		super(message);
	}
}
