/*
 * Builds an in-memory model of the icounter/images.xml file under a report directory: its source
 * directories and its source files. The constructor streams the XML, passes each image_data
 * element to loadImageData, and that method sends dirs sections to loadDirectories and files
 * sections to loadFiles. Each file element becomes a SourceFile through newSourceFile. The
 * progress tracker reads from the counting input stream and gets an update after each element.
 * Stored directories keep their raw form, and getSourceDirectory applies path substitutions each
 * time it is called.
 */
package com.belbelio.streamline.report.model;

import static com.belbelio.utils.NullChecking.neverNull;

import com.belbelio.streamline.common.report.model.Messages;
import com.belbelio.streamline.common.utility.io.CommonFileUtils;
import com.belbelio.streamline.common.utility.io.CountedInputStream;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.common.utility.io.IProgressTracker;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.report.model.icounters.ISourcefileLineMap;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A model of the <code>icounter/images.xml</code> file.
 */
public class ImagesFile implements IImagesFile {

    /**
     * This is the static report filename.
     */
    public static final String STATIC_FILENAME = "icounter/images.xml";

    // Document tags.
    public static final String TAG_IMAGE_DATA = "image_data"; //$NON-NLS-1$
    public static final String TAG_DIRS = "dirs"; //$NON-NLS-1$
    public static final String TAG_FILES = "files"; //$NON-NLS-1$

    // Tag attributes.
    public static final String ATTR_FILE = "file"; //$NON-NLS-1$
    public static final String ATTR_IMAGE = "image"; //$NON-NLS-1$
    public static final String ATTR_DIR = "dir"; //$NON-NLS-1$
    public static final String ATTR_SAMPLES_OFFSET = "samples_offset"; //$NON-NLS-1$
    /**
     * TAG_FILE and ATTR_FILE share the string "file": one names the element, the other names the
     * attribute that holds the file's index.
     */
    public static final String TAG_FILE = "file"; //$NON-NLS-1$
    public static final String TAG_DIR = "dir"; //$NON-NLS-1$
    public static final String ATTR_NAME = "name"; //$NON-NLS-1$
    public static final String ATTR_SAMPLES_QUANTITY = "samples_quantity"; //$NON-NLS-1$
    // The last time the file was modified.
    public static final String ATTR_TIME_STAMP = "modified_time"; //$NON-NLS-1$

    // Invalid reference format strings.
    private static final @NonNull String INVALID_SAMPLES_QUANTITY = "Source File #{0}: Invalid samples quantity ({1})."; //$NON-NLS-1$
    private static final @NonNull String INVALID_SAMPLES_OFFSET = "Source File #{0}: Invalid samples offset ({1})."; //$NON-NLS-1$
    private static final @NonNull String INVALID_IMAGE = "Source File #{0}: Invalid image index ({1})."; //$NON-NLS-1$
    private static final @NonNull String INVALID_SOURCE_FILE_NAME = "Source File #{0}: Must have a name."; //$NON-NLS-1$
    private static final @NonNull String INVALID_DIRECTORY = "Source File #{0}: Invalid directory index ({1})."; //$NON-NLS-1$

    /**
     * The path is resolved relative to the report directory, so the result always ends in
     * icounter/images.xml.
     */
    private static @NonNull File getFile(File reportDir) {
        return CommonFileUtils.getFile(new File(reportDir, STATIC_FILENAME));
    }

    /**
     * A null or empty name becomes an IOException that names the file index; any other name is
     * returned unchanged.
     */
    private static @NonNull String validateName(int index, @Nullable String name) throws IOException {
        if (name == null || name.length() == 0) { throw new IOException(
            MessageFormat.format(INVALID_SOURCE_FILE_NAME, Integer.valueOf(index))); }
        return name;
    }

    /**
     * Owned List for source directories.
     */
    private final @NonNull List<@NonNull String> mSourceDirectories = new ArrayList<>();

    /**
     * Owned List for source files.
     */
    private final @NonNull List<@NonNull SourceFile> mFiles = new ArrayList<>();

    /**
     * Holds the longest file name by character count; starting empty lets the first non-empty name
     * replace it.
     */
    private @NonNull String mLargestFileName = ""; //$NON-NLS-1$
    /**
     * Holds the absolute path two levels above images.xml, the default directory and the base for
     * relative directory names.
     */
    private @NonNull String mParentPath;

    @SuppressWarnings("resource")
    public ImagesFile(@NonNull IProgressTracker tracker, @NonNull File reportDirectory,
            @NonNull ISourcefileLineMap sourcefileLineMap, @NonNull PathSubstitutionsFile pathSubstitutionsFile)
            throws IOException, InterruptedException {
        tracker.setSubTaskTitle(Messages.FILE_SETS);
        @NonNull File file = getFile(reportDirectory);
        // Stored before parsing, but only getSourceDirectory reads it.
        this.pathSubstitutionsFile = pathSubstitutionsFile;
        // For example, /r/icounter/images.xml gives the parent /r/icounter and then /r.
        mParentPath = neverNull(neverNull(file.getParentFile()).getParentFile()).getAbsolutePath();
        // The try block closes the counting stream, but the progress provider is cleared only when
        // parsing ends without an exception.
        try (CountedInputStream cin = new CountedInputStream(file)) {
            tracker.setProgressProvider(cin);
            try (XMLParser in = XMLParser.create(cin)) {
                String tag;
                // A null tag marks the end of the document; elements other than image_data are
                // skipped whole.
                while ((tag = in.nextTag()) != null) {
                    if (TAG_IMAGE_DATA.equals(tag)) {
                        loadImageData(in, tracker, sourcefileLineMap);
                    }
                    else {
                        in.skip();
                    }
                    tracker.update();
                }
            }
            // With no file elements, one default SourceFile is added so the list is never empty,
            // and directory index 0 is made to exist.
            if (mFiles.isEmpty()) {
                if (mSourceDirectories.isEmpty()) {
                    mSourceDirectories.add(mParentPath);
                }
                SourceFile srcFile = new SourceFile(this, sourcefileLineMap);
                mFiles.add(srcFile);
                mLargestFileName = srcFile.getName();
            }
            tracker.update();
            tracker.setProgressProvider(null);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belbelio.streamline.report.model.IImagesFile#getSourceDirectory(int)
     */
    @Override
    public @NonNull String getSourceDirectory(int index) {
        // An index outside the list throws IndexOutOfBoundsException from List.get.
        @NonNull String dir = mSourceDirectories.get(index);
        // Special directories are returned raw; all others get the current substitutions on every
        // call, with no caching.
        if (!pathSubstitutionsFile.isSpecialDirectory(dir, false)) {
            // Apply all of the path substitutions to this path.
            return PathSubstitutionsFile.adjustPathForSubstitutions(dir, pathSubstitutionsFile.getPathSubstitutions());
        } else {
            return dir;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belbelio.streamline.report.model.IImagesFile#getFiles()
     */
    @Override
    public @NonNull List<@NonNull SourceFile> getFiles() {
        // Returns the owned list itself, so callers see later changes and can change it.
        return mFiles;
    }

    /**
     * Gets files with the specified name path.
     *
     * @param name the name to check
     * @return the list of files with the name path
     */
    public List<SourceFile> getFilesWithName(String name) {
        // Only the leaf names from FilePath.getLeafName are compared, so files in different
        // directories that share a leaf name all match.
        List<SourceFile> files = new ArrayList<>();
        name = FilePath.getLeafName(name);
        for (SourceFile file : mFiles) {
            if (neverNull(FilePath.getLeafName(file.getName())).equals(name)) {
                files.add(file);
            }
        }
        return files;
    }

    @Override
    public String getLargestFileName() {
        return mLargestFileName;
    }

    public String getParentPath() {
        return mParentPath;
    }

    /**
     * Gets the source directories. This list contains the source paths before path substitution occurs.
     *
     * @return the unadjusted source directories
     */
    @Override
    public @NonNull List<@NonNull String> getUnadjustedSourceDirectories() {
        return mSourceDirectories;
    }

    private void loadDirectories(@NonNull XMLParser in, @NonNull IProgressTracker tracker)
            throws IOException, InterruptedException {
        // The marker limits nextTag to children of the current element; it returns null when that
        // element closes.
        String marker = in.getMarker();
        String tag;
        while ((tag = in.nextTag(marker)) != null) {
            if (TAG_DIR.equals(tag)) {
                // A missing name falls back to the parent path; a relative name is resolved
                // against it, so "src" becomes the parent path plus src, and then it is
                // normalized.
                String dir = in.getAttribute(ATTR_NAME);
                if (dir == null) {
                    dir = mParentPath;
                }
                else if (!FilePath.isFullPath(dir)) {
                    dir = FilePath.getFullPath(mParentPath, dir);
                }
                mSourceDirectories.add(neverNull(FilePath.normalizeFullPath(dir)));
            }
            // Every child, dir or not, is skipped after reading so that the parser moves past its
            // end.
            in.skip();
            tracker.update();
        }
        // Makes sure directory index 0 exists, because a file's dir attribute defaults to 0.
        if (mSourceDirectories.isEmpty()) {
            mSourceDirectories.add(mParentPath);
        }
    }

    private void loadFiles(@NonNull XMLParser in, @NonNull IProgressTracker tracker,
            @NonNull ISourcefileLineMap sourcefileLineMap) throws IOException, InterruptedException {
        String marker = in.getMarker();
        // count is the element's position among file elements and serves as the index when the
        // file attribute is missing.
        int count = 0;
        String tag;
        while ((tag = in.nextTag(marker)) != null) {
            if (TAG_FILE.equals(tag)) {
                SourceFile file = newSourceFile(in, sourcefileLineMap, count++);
                String fileName = file.getName();
                // The strict comparison means that among names of equal length the first one read
                // is kept.
                if (fileName.length() > mLargestFileName.length()) {
                    mLargestFileName = fileName;
                }
                mFiles.add(file);
            }
            else {
                in.skip();
            }
            tracker.update();
        }

        // finish by ensuring the list is in index order once every file is parsed and added.
        mFiles.sort((a, b) -> Integer.compare(a.getIndex(), b.getIndex()));
    }

    /**
     * Repeated dirs or files sections add to the same lists, and each loadFiles call sorts the
     * whole file list again.
     */
    private void loadImageData(@NonNull XMLParser in, @NonNull IProgressTracker tracker,
            @NonNull ISourcefileLineMap sourcefileLineMap) throws IOException, InterruptedException {
        String marker = in.getMarker();
        String tag;
        while ((tag = in.nextTag(marker)) != null) {
            if (TAG_DIRS.equals(tag)) {
                loadDirectories(in, tracker);
            }
            else if (TAG_FILES.equals(tag)) {
                loadFiles(in, tracker, sourcefileLineMap);
            }
            else {
                in.skip();
            }
            tracker.update();
        }
    }

    private @NonNull
    SourceFile newSourceFile(@NonNull XMLParser in, @NonNull ISourcefileLineMap sourcefileLineMap, int index)
            throws IOException {
        // For example, the third file element with no file attribute gets index 2.
        int mIndex = in.getIntegerAttribute(ATTR_FILE, index);
        @NonNull
        String mName = validateName(mIndex, in.getAttribute(ATTR_NAME));
        // Only negative indexes are rejected; indexes larger than the directory list are not
        // checked here.
        int mDirIndex = in.getIntegerAttribute(ATTR_DIR, 0);
        if (mDirIndex < 0) { throw new IOException(
            MessageFormat.format(INVALID_DIRECTORY, Integer.valueOf(mIndex), Integer.valueOf(mDirIndex))); }
        int mImageIndex = in.getIntegerAttribute(ATTR_IMAGE, 0);
        if (mImageIndex < 0) { throw new IOException(
            MessageFormat.format(INVALID_IMAGE, Integer.valueOf(mIndex), Integer.valueOf(mImageIndex))); }
        int mSamplesOffset = in.getIntegerAttribute(ATTR_SAMPLES_OFFSET, 0);
        if (mSamplesOffset < 0) { throw new IOException(
            MessageFormat.format(INVALID_SAMPLES_OFFSET, Integer.valueOf(mIndex), Integer.valueOf(mSamplesOffset))); }
        int mSamplesQuantity = in.getIntegerAttribute(ATTR_SAMPLES_QUANTITY, 0);
        if (mSamplesQuantity < 0) { throw new IOException(
            MessageFormat.format(INVALID_SAMPLES_QUANTITY, Integer.valueOf(mIndex), Integer.valueOf(mSamplesQuantity))); }
        // The timestamp defaults to 0 and is not validated.
        long mTimeStamp = in.getLongAttribute(ATTR_TIME_STAMP, 0);
        // Skips the rest of the file element before building, so the caller's nextTag continues
        // with the next sibling.
        in.skip();

        return new SourceFile(this, sourcefileLineMap, mIndex, mName, mDirIndex, mImageIndex, mSamplesOffset,
                mSamplesQuantity, mTimeStamp);
    }

    /**
     * This final field is set once in the constructor and afterwards only read by
     * getSourceDirectory.
     */
    private final @NonNull PathSubstitutionsFile pathSubstitutionsFile;
}
