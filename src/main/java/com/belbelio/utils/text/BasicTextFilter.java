package com.belbelio.utils.text;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Text tests.
 */
public final class BasicTextFilter {
    private BasicTextFilter() {
    }

    /** @return true if {@code text} is null or empty */
    public static boolean isEmpty(@Nullable String text) {
        // Nothing is stripped first, so a string of spaces does not count as empty.
        return text == null || text.isEmpty();
    }
}
