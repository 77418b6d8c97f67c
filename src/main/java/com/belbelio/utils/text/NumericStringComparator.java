/*
 * Natural-order string comparison. Both strings are walked together, with letters compared
 * case-insensitively. Where both have digits, whole digit runs are compared by numeric value
 * without parsing them, so runs of any length work.
 */
package com.belbelio.utils.text;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Orders strings ignoring case, with runs of digits compared by value ("Core 2" before "Core 10").
 */
public final class NumericStringComparator {
    private NumericStringComparator() {
    }

    /** @return the order of {@code a} and {@code b}, case ignored and digit runs compared by value; null first */
    public static int caselessCompareStrings(@Nullable String a, @Nullable String b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            final char ca = a.charAt(i);
            final char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                final int endA = digitsEnd(a, i);
                final int endB = digitsEnd(b, j);
                // Leading zeros are dropped, but the lookahead keeps one digit, so "000" becomes
                // "0". A longer run is then the larger number, so "10" beats "9", while "007"
                // equals "7" and the walk goes on.
                final String da = a.substring(i, endA).replaceFirst("^0+(?=.)", "");
                final String db = b.substring(j, endB).replaceFirst("^0+(?=.)", "");
                int r = Integer.compare(da.length(), db.length());
                if (r == 0) {
                    r = da.compareTo(db);
                }
                if (r != 0) {
                    return r;
                }
                i = endA;
                j = endB;
            } else {
                // Folding to upper and then to lower case also matches characters whose case
                // mapping works in one direction only.
                final int r = Character.compare(Character.toLowerCase(Character.toUpperCase(ca)),
                        Character.toLowerCase(Character.toUpperCase(cb)));
                if (r != 0) {
                    return r;
                }
                i++;
                j++;
            }
        }
        // One string ran out on a common prefix, and the one with characters left sorts later, so
        // "ab" comes after "a".
        return Integer.compare(a.length() - i, b.length() - j);
    }

    private static int digitsEnd(String s, int from) {
        int end = from;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }
}
