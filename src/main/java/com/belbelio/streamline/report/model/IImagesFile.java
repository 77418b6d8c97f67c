/*
 * Provides the lookups of IImagesAndSourcesLocator through list positions, so an implementation
 * only has to supply the lists.
 */
package com.belbelio.streamline.report.model;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The images and sources of <code>icounter/images.xml</code>, where the list position of a file is
 * its index.
 */
public interface IImagesFile extends IImagesAndSourcesLocator {

    @Override
    @NonNull
    List<@NonNull SourceFile> getFiles();

    @Override
    default ISourceFile getFile(int fileId) {
        // fileId is used directly as a list index. An id outside the list throws, as List.get
        // does.
        return getFiles().get(fileId);
    }

    @Override
    default @NonNull String getUnadjustedSourceDirectory(int index) {
        // The index is a list position, with the same bounds as getFile.
        return getUnadjustedSourceDirectories().get(index);
    }
}
