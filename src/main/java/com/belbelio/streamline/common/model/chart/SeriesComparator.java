/*
 * Gives the display order of chart series as a single static comparison over their fields.
 */
package com.belbelio.streamline.common.model.chart;

import com.belbelio.utils.text.NumericStringComparator;

/** The display order of series. */
public final class SeriesComparator {
    private SeriesComparator() {
    }

    /**
     * Orders by order value, then by title, then activity series before others, then by name;
     * titles and names compare without case and with numbers in numeric order.
     */
    public static int compareSeries(int order1, String title1, String name1, boolean isActivity1, int order2,
            String title2, String name2, boolean isActivity2) {
        // Each later key is consulted only while every earlier one ties.
        int result = Integer.compare(order1, order2);
        if (result == 0) {
            result = NumericStringComparator.caselessCompareStrings(title1, title2);
        }
        if (result == 0) {
            // The arguments are swapped so that true sorts first: isActivity1 true and isActivity2
            // false gives Boolean.compare(false, true) = -1.
            result = Boolean.compare(isActivity2, isActivity1);
        }
        if (result == 0) {
            result = NumericStringComparator.caselessCompareStrings(name1, name2);
        }
        return result;
    }
}
