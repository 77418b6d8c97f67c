/*
 * Default-locale number helpers: a NumberFormat built with fraction digit limits, null-safe
 * trimming, and parsing of unsigned 64-bit values written in decimal or hex.
 */
package com.belbelio.utils.text;

import java.text.NumberFormat;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Basic number formatting and parsing, in the default locale.
 */
public class BasicNumberUtils {
    protected BasicNumberUtils() {
    }

    /** @return a new grouping formatter with the given fraction digit limits */
    public static @NonNull NumberFormat getFormatter(int minFractionDigits, int maxFractionDigits) {
        final NumberFormat result = NumberFormat.getNumberInstance();
        result.setMaximumFractionDigits(maxFractionDigits);
        // The maximum is set first, and a larger minimum then raises the maximum to match, so (3,
        // 1) yields exactly three fraction digits.
        result.setMinimumFractionDigits(minFractionDigits);
        return result;
    }

    /** @return {@code text} without leading and trailing white space; "" for null */
    public static @NonNull String strip(@Nullable String text) {
        return text == null ? "" : text.strip();
    }

    /**
     * Decodes decimal or "0x" hexadecimal text over the whole unsigned 64-bit range.
     *
     * @throws NumberFormatException if the text is not such a number
     */
    public static long decodeUnsignedLong(@NonNull String text) throws NumberFormatException {
        final String value = text.strip();
        // Only a leading 0x or 0X switches to base 16, so "0xFF" gives 255 and
        // "18446744073709551615" gives -1L. A bare "0x" leaves an empty string, which fails with
        // NumberFormatException.
        if (value.startsWith("0x") || value.startsWith("0X")) {
            return Long.parseUnsignedLong(value.substring(2), 16);
        }
        return Long.parseUnsignedLong(value);
    }
}
