/*
 * English singular and plural names of the time units from days down to seconds, held as string
 * constants; the private constructor keeps the class from being instantiated.
 */
package com.belbelio.streamline.common.utility.text;

/**
 * Texts of the text utilities: time unit names, singular and plural.
 */
public final class TextMessages {
    public static final String DAY = "day";
    public static final String DAYS = "days";
    public static final String HOUR = "hour";
    public static final String HOURS = "hours";
    public static final String MINUTE = "minute";
    public static final String MINUTES = "minutes";
    public static final String SECOND = "second";
    public static final String SECONDS = "seconds";

    private TextMessages() {
    }
}
