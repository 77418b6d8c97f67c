/*
 * Builds expression aliases by joining title, name and an optional qualifier with underscores.
 * Every character outside ASCII letters, digits and '_' is replaced.
 */
package com.belbelio.streamline.common.model.chart;

/**
 * Makes the alias of a series: an identifier (letters, digits, '_') built from its title and name,
 * and from its cluster or device instance, usable in expressions as "$alias".
 */
public final class SeriesAliasUtils {
    private SeriesAliasUtils() {
    }

    /** For example "CPU Activity", "User" gives "CPU_Activity_User". */
    public static String createAlias(String title, String name) {
        return identifier(title + "_" + name);
    }

    /** For example "Cycles", "Count", 1 gives "Cycles_Count_cluster1". */
    public static String createAlias(String title, String name, int cluster) {
        // The cluster number is appended as is, after the cleaned title and name.
        return createAlias(title, name) + "_cluster" + cluster;
    }

    /** For example "Mali", "Jobs", "gpu0" gives "Mali_Jobs_gpu0". */
    public static String createAlias(String title, String name, String deviceInstance) {
        return createAlias(title, name) + "_" + identifier(deviceInstance);
    }

    private static String identifier(String text) {
        // Each disallowed character becomes one '_', non-ASCII letters included, e.g. "Cycles/s"
        // gives "Cycles_s". String.valueOf makes a null text "null".
        return String.valueOf(text).replaceAll("[^A-Za-z0-9_]", "_");
    }
}
