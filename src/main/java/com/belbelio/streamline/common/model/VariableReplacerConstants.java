/*
 * Builds the placeholder strings for cluster names that the report's replacer later swaps for real
 * names, with ids written in decimal.
 */
package com.belbelio.streamline.common.model;

/**
 * The variables that a report's variable replacer swaps for their values, such as the human name
 * of a cluster.
 */
public final class VariableReplacerConstants {
    private VariableReplacerConstants() {
    }

    /** The variable replaced by the name of cluster {@code id}, to follow a title */
    public static String clusterSuffixId(int id) {
        // For example, id 1 gives "&cluster_suffix_1;".
        return "&cluster_suffix_" + id + ";";
    }

    /** The variable replaced by the name of cluster {@code id} */
    public static String clusterVarId(int id) {
        return "&cluster_" + id + ";";
    }

    /** What follows a title for cluster {@code id}: its suffix variable in parentheses */
    public static String clusterTitleId(int id) {
        // For example, id 1 gives " (&cluster_suffix_1;)". The leading space lets it be appended
        // straight after a title.
        return " (" + clusterSuffixId(id) + ")";
    }
}
