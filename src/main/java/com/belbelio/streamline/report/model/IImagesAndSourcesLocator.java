package com.belbelio.streamline.report.model;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/** Source file provider in the instructionCounter files */
public interface IImagesAndSourcesLocator {
    /**
     * @param index id of the source directory in the directories list.
     * @return the source directory at index.
     */
    @NonNull
    String getSourceDirectory(int index);

    /**
     * @return the Source file List of File and function relationships
     */
    @NonNull
    List<? extends @NonNull ISourceFile> getFiles();

    /**
     * Get the file for the specified ID.
     *
     * @param fileId ID of the file.
     * @return The file.
     */
    ISourceFile getFile(int fileId);

    /**
     * @return the largest file name
     */
    String getLargestFileName();

    /**
     * @return the unadjusted source directories
     */
    @NonNull
    List<@NonNull String> getUnadjustedSourceDirectories();

    /**
     * Returns the unadjusted source directory at specified index.
     */
    @NonNull
    String getUnadjustedSourceDirectory(int index);
}
