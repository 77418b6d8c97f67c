package com.belbelio.utils.text;

import org.eclipse.jdt.annotation.NonNull;

/**
 * String helpers.
 */
public final class BasicStringUtils {
    private BasicStringUtils() {
    }

    /** @return {@code text} with each character other than A-Z, a-z, 0-9 and '_' replaced by '_' */
    public static @NonNull String makeIdentifier(@NonNull String text) {
        // For example, "a-b c" becomes "a_b_c"; a leading digit is left as it is.
        return text.replaceAll("[^A-Za-z0-9_]", "_");
    }
}
