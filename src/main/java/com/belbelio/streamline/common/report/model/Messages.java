/*
 * Holds the progress texts shown while the report model reads its data files, one per file kind.
 */
package com.belbelio.streamline.common.report.model;

/** Progress texts of the report model while it reads its files. */
public final class Messages {
    /** The file sets (images) file */
    public static String FILE_SETS = "Reading file sets";
    /** The path substitutions file */
    public static String PATH_SUBSTITUTIONS = "Reading path substitutions";
    /** The instructions file */
    public static String INSTRUCTIONS = "Reading instructions";
    /** The source lines file */
    public static String LINES = "Reading source lines";

    private Messages() {
    }
}
