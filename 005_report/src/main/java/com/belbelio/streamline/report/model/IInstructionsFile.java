package com.belbelio.streamline.report.model;

/**
 * The instructions table of a report: function, break and instruction rows, by index.
 */
public interface IInstructionsFile {

    /**
     * One row of the table.
     */
    interface IInstructionsFileEntry {
        /** @return the row's index in the table */
        int getIndex();
    }
}
