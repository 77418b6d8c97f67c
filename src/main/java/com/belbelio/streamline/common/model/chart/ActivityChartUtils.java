/*
 * Matches a chart title and series name against the fixed CPU activity names.
 */
package com.belbelio.streamline.common.model.chart;

/** Recognises the series of the CPU activity chart. */
public final class ActivityChartUtils {
    /** Title of the CPU activity chart */
    public static final String CPU_ACTIVITY_TITLE = "CPU Activity";

    private ActivityChartUtils() {
    }

    /** Whether title and name are the system time series of the CPU activity chart */
    public static boolean isCPUActivitySystem(String title, String name) {
        // Both comparisons are exact and case-sensitive. A null title or name simply gives false
        // because the constants are the receivers.
        return CPU_ACTIVITY_TITLE.equals(title) && "System".equals(name);
    }

    /** Whether title and name are the user time series of the CPU activity chart */
    public static boolean isCPUActivityUser(String title, String name) {
        return CPU_ACTIVITY_TITLE.equals(title) && "User".equals(name);
    }
}
