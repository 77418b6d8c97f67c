package com.belbelio.streamline.report.model;

import com.belbelio.streamline.report.model.uids.IUniqueThreadID;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** A source file from a {@link IImagesAndSourcesLocator}. */
public interface ISourceFile extends IExtractable, IBasicSourceReference, Comparable<ISourceFile> {
    /**
     * Timestamp value meaning the timestamp should be ignored.
     */
    long IGNORE_TIMESTAMP = 0x8000_0000_0000_0000L;

    /**
     * If line is positive, returns a string of the form ":LINE:COLUMN".
     * Otherwise, it returns empty string.
     */
    static String getLineColumnDescription(int line, int column) {
        // A line of 0 or below yields an empty string, even when a column is given.
        StringBuilder sb = new StringBuilder();

        if (line > 0) {
            sb.append(':').append(line);
            // Column 1 is omitted, as are 0 and negative columns. For example, (12, 1) gives
            // ":12", (12, 5) gives ":12:5", and (0, 5) gives "".
            if (column > 1) {
                sb.append(':').append(column);
            }
        }

        return sb.toString();
    }

    /**
     * If line is positive, returns a string of the form ":LINE:COLUMN".
     * Otherwise, it returns empty string.
     */
    static String getLineColumnDescription(@NonNull ISourceLineReference sourceLineReference) {
        // Only the start line and start column of the reference are used.
        return getLineColumnDescription(sourceLineReference.getStartLine(), sourceLineReference.getStartColumn());
    }

    /**
     * Add a function to the collection associated with this file.
     * 
     * @param function the function to add
     */
    void add(IFunction function);

    @Override
    public int compareTo(ISourceFile o);

    @Override
    public abstract boolean equals(Object obj);

    /**
     * Returns {@code true} if there is a source file for this entry, {@code false} if the entry
     * is reported to be unavailable.
     *
     * @return {@code true} if there is a source file for this entry, {@code false} if the entry
     *         is reported to be unavailable.
     */
    boolean exists();

    /**
     * @return the source file
     */
    @Override
    @NonNull
    public ISourceFile getSourceFile();

    /**
     * @return the full path of the file
     */
    public @NonNull String computeFullPath();

    /**
     * @return the full path without adjustments to that of the
     *         {@link IImagesAndSourcesLocator#getUnadjustedSourceDirectory(int)}
     */
    public @NonNull String getUnadjustedFullPath();

    /**
     * @return the list of functions associated with this source file
     */
    ArrayList<IFunction> getFunctions();

    /**
     * @return The index of the directory of this file.
     */
    public int getDirIndex();

    /**
     * @return index in the IFiles list
     */
    public int getIndex();

    public int getImageIndex();

    /**
     * @return the first entry of this file in the line map
     */
    int getIndexOffset();

    /**
     * @return the number of entries of this file in the line map
     */
    int getIndexCount();

    /**
     * @return the function that holds the line, or null
     */
    @Nullable IFunction getFunction(int line);

    /**
     * @return {@code true} if the line is inlined into its function
     */
    boolean isInlined(int line);

    /**
     * Returns the name of the file. e.g. stdio.h
     *
     * @return the name of the file.
     */
    @NonNull String getName();

    /**
     * Returns the time stamp for the file.
     *
     * @return the time stamp for the file.
     */
    public long getTimeStamp();

    @Override
    public int hashCode();

    /**
     * Returns {@code true} if this is a binary file.
     *
     * @return {@code true} if this is a binary file.
     */
    boolean isBinary();

    /**
     * IGNORE_TIMESTAMP equals Long.MIN_VALUE. Storing it marks the timestamp as one to be ignored
     * rather than a real time.
     */
    public void setTimeStamp(long timeStamp);

    @Override
    public String toString();

    @Override
    public void extractCallChainLinks(Collection<ICallPath> callChainLinks);

    @Override
    public void extractDisassemblyLines(BitSet disassemblyLineSet);

    @Override
    public void extractFunctions(Collection<IFunction> functions);

    @Override
    public void extractUniqueThreadIds(Collection<IUniqueThreadID> collection);

    @Override
    public void extractSourceFiles(Collection<ISourceFile> result);

    @Override
    public void extractBasicSourceReferences(Collection<IBasicSourceReference> basicSourceReferences);

    @Override
    void extractSourceLineReferences(Collection<ISourceLineReference> sourceLineReferences);
}
