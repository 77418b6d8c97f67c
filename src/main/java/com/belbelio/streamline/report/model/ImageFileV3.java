/*
 * Represents a binary image as an ISourceFile that holds no functions, lines, call paths or thread
 * ids: every extract method except extractBasicSourceReferences leaves its collection unchanged,
 * and the index queries return fixed values. Identity rests on the canonical path of the image,
 * which compareTo, equals and hashCode all take from computeFullPath, so two instances built from
 * different spellings of the same path are equal.
 */
package com.belbelio.streamline.report.model;

import com.belbelio.streamline.report.model.uids.IUniqueThreadID;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class ImageFileV3 implements ISourceFile {
    /**
     * Handed out by getImageIndex, which unboxes it, so it must be set.
     */
    @NonNull
    Long imageUid;
	private final @NonNull File image;
	private final long timestamp;
	
	public ImageFileV3(@NonNull final Long imageUid, @NonNull final String path, final long timestamp) {
		this.imageUid = imageUid;
		this.image = new File(path);
		this.timestamp = timestamp;
	}

	@Override
	public void add(final IFunction function) {
		return;
	}
	
	@Override
	public int compareTo(final ISourceFile other) {
		return this.computeFullPath().compareTo(other.computeFullPath());
	}

	@Override
	public boolean equals(final Object obj) {
	    if (obj == this)
                return true;
	    if (obj instanceof ImageFileV3) {
	    	final ImageFileV3 other = (ImageFileV3) obj;
	    	final int compare = this.compareTo(other);
	    	
	    	if (compare == 0) {
	    		return true;
	    	}
	    }
	    
	    return false;
	}
	
	@Override
	public boolean exists() {
	    return image.exists();
	}

	@Override
	public void extractCallChainLinks(final Collection<ICallPath> out) {
	    return;
	}
	
	@Override
	public void extractDisassemblyLines(final BitSet bitSet) {
	    return;
	}

	@Override
	public void extractFunctions(final Collection<IFunction> out) {
	    return;
	}

	@Override
	public void extractSourceFiles(final Collection<ISourceFile> out) {
	    return;
	}

	@Override
	public void extractBasicSourceReferences(final Collection<IBasicSourceReference> out) {
		out.add(this);
	}
	
	@Override
	public void extractSourceLineReferences(final Collection<ISourceLineReference> out) {
	    return;
	}

	@Override
	public @NonNull String computeFullPath() {
		try {
			return image.getCanonicalPath();
		} catch (final IOException ignored) {
			return image.getPath();
		}
	}

	@Override
	public @NonNull String getUnadjustedFullPath() {
		return this.computeFullPath();
	}

	@Override
	public int getDirIndex() {
		return -1;
	}

	@Override
	public @Nullable IFunction getFunction(final int line) {
		return null;
	}
	
	@Override
	public ArrayList<IFunction> getFunctions() {
		return new ArrayList<IFunction>();
	}
	
	@Override
    public int getImageIndex() {
        return imageUid.intValue();
    }

	@Override
	public int getIndex() {
		return 0;
	}

	@Override
	public @NonNull String getName() {
		return image.getName();
	}

	@Override
	public int getIndexOffset() {
		return 0;
	}

	/**
	 * With offset 0 and count 0, a line-map search over entries offset to offset+count-1 covers no
	 * entries and finds no line.
	 */
	@Override
	public int getIndexCount() {
		return 0;
	}

	@Override
	public ImageFileV3 getSourceFile() {
		return this;
	}
	
	@Override
	public long getTimeStamp() {
		return timestamp;
	}

	@Override
	public int hashCode() {
		return getUnadjustedFullPath().hashCode();
	}

	@Override
	public boolean isBinary() {
		return true;
	}

	@Override
	public boolean isInlined(final int line) {
		return false;
	}

	@Override
	public void setTimeStamp(final long timestamp) {
		return;
	}
	
	@Override
	public String toString() {
		return getName();
	}

    @Override
    public void extractUniqueThreadIds(Collection<IUniqueThreadID> out) {
        return;
    }

    
}
