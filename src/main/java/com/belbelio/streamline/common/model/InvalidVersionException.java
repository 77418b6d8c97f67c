/*
 * A checked exception signalling that stored data comes from a newer format than this code reads.
 * A factory builds the report-directory case with its fixed message.
 */
package com.belbelio.streamline.common.model;

/** Thrown when a file was written by a newer version than this one can read. */
public class InvalidVersionException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidVersionException(String message) {
        super(message);
    }

    /** The report directory was written by a newer version */
    public static InvalidVersionException createReportDirectoryVersionTooNewException() {
        return new InvalidVersionException("The report directory was written by a newer version");
    }
}
