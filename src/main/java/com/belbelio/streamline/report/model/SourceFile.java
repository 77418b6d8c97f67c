/*
 * Models one source file in the report: its indexes, name and timestamp, the functions registered
 * with it, and its slice of a shared line map. Functions are attached through add, and the extract
 * methods walk that list to gather call paths, disassembly lines and thread IDs. Ordering,
 * equality and hashing all rest on the unadjusted full path, which is built once in the
 * constructor. By contrast, computeFullPath and exists resolve the locator's current source
 * directory on every call. Per-line lookups go to the line map, with this file passed as the key.
 */
package com.belbelio.streamline.report.model;

import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.report.model.icounters.ISourcefileLineMap;
import com.belbelio.streamline.report.model.uids.IUniqueThreadID;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class SourceFile implements ISourceFile {

	@NonNull
	private final IImagesAndSourcesLocator imagesFile;

	private final int index;

	@NonNull
	private final String name;

	private final int dirIndex;

	private final int imageIndex;

	/**
	 * The only scalar field that can change after construction, through setTimeStamp.
	 */
	private long timestamp;

	/** The full path of this source file, built from its unadjusted source directory */
	@NonNull
	private final String unadjustedFullPath;

	private final @NonNull ArrayList<IFunction> functions = new ArrayList<>();

	/** The line map, and this file's entries in it */
	private final @NonNull ISourcefileLineMap lineMap;
	/**
	 * Only stored and returned by getters; getFunction and isInlined pass this file to the line
	 * map rather than these values.
	 */
	private final int indexOffset, indexCount;

	/**
	 * Placeholder instance named "<unknown>" with every index zero and an empty line-map range;
	 * because imageIndex equals index (0 == 0), isBinary reports true for it.
	 */
	public SourceFile(@NonNull IImagesAndSourcesLocator dbFile, @NonNull ISourcefileLineMap lineMap) {
		this.imagesFile = dbFile;
		this.lineMap = lineMap;
		this.indexOffset = 0;
		this.indexCount = 0;
		this.name = "<unknown>";
		this.dirIndex = 0;
		this.index = 0;
		this.imageIndex = 0;
		this.timestamp = 0;
		this.unadjustedFullPath = FilePath.getFullPath(dbFile.getUnadjustedSourceDirectory(dirIndex), name);
	}

	public SourceFile(@NonNull IImagesAndSourcesLocator imagesFile, @NonNull ISourcefileLineMap lineMap,
			int sourceIndex, @NonNull String name, int sourceDirIndex, int imageIndex, int indexOffset, int indexCount,
			long timestamp) {
		this.imagesFile = imagesFile;
		this.lineMap = lineMap;
		this.indexOffset = indexOffset;
		this.indexCount = indexCount;
		this.name = name;
		this.dirIndex = sourceDirIndex;
		this.index = sourceIndex;
		this.imageIndex = imageIndex;
		this.timestamp = timestamp;
		this.unadjustedFullPath = FilePath.getFullPath(
				imagesFile.getUnadjustedSourceDirectory(sourceDirIndex), name);
	}

	@Override
	public void add(IFunction function) {
		// The function must already point back to this file, though this is checked only when
		// assertions are on; duplicates are not rejected and would be visited twice by the extract
		// walks.
		assert function.getSourceFile() == this;
		functions.add(function);
	}

	@Override
	public int compareTo(ISourceFile o) {
		if (this == o) {
			return 0;
		}
		// Any ISourceFile that is not a SourceFile is ordered after this one; two SourceFiles with
		// the same unadjusted path compare as 0 even when their indexes differ.
		if (o instanceof SourceFile) {
			SourceFile o2 = (SourceFile) o;
			return this.unadjustedFullPath.compareTo(o2.unadjustedFullPath);
		} else {
			return -1;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof SourceFile) {
			SourceFile sourceFile = (SourceFile) obj;
			// Equality reduces to the unadjusted path, which keeps it consistent with hashCode.
			return compareTo(sourceFile) == 0;
		}
		return false;
	}

	@Override
	public boolean exists() {
		// Checks the filesystem on each call using the current, possibly adjusted, source
		// directory, so the answer can change if the locator's directories change.
		File newFile = new File(computeFullPath());
		return newFile.exists();
	}

	@Override
	public void extractCallChainLinks(Collection<ICallPath> out) {
		for (IFunction function : functions) {
			function.extractCallChainLinks(out);
		}
	}

	@Override
	public void extractDisassemblyLines(BitSet out) {
		for (IFunction function : functions) {
			function.extractDisassemblyLines(out);
		}
	}

	@Override
	public void extractFunctions(Collection<IFunction> out) {
		out.addAll(functions);
	}

	@Override
	public void extractSourceFiles(Collection<ISourceFile> out) {
		out.add(this);
	}

	@Override
	public ISourceFile getSourceFile() {
		return this;
	}

	@Override
	public void extractBasicSourceReferences(Collection<IBasicSourceReference> out) {
		out.add(this);
	}

	@Override
	public void extractSourceLineReferences(Collection<ISourceLineReference> out) {
	}

	@Override
	public int getDirIndex() {
		return dirIndex;
	}

	@Override
	public String computeFullPath() {
		// Recomputed each time instead of cached, so it follows later changes to the locator's
		// source directory.
		return FilePath.getFullPath(imagesFile.getSourceDirectory(dirIndex), getName());
	}

	@Override
	public String getUnadjustedFullPath() {
		return unadjustedFullPath;
	}

	@Override
	public ArrayList<IFunction> getFunctions() {
		// A new list is returned, so callers cannot add or remove functions through it; the
		// function objects themselves are shared.
		return new ArrayList<>(functions);
	}

	@Override
	public int getImageIndex() {
		return imageIndex;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public int getIndexOffset() {
		return indexOffset;
	}

	@Override
	public int getIndexCount() {
		return indexCount;
	}

	@Override
	public @Nullable IFunction getFunction(int line) {
		// Returns null when the line map has no function for this file at that line.
		return lineMap.getFunction(this, line);
	}

	@Override
	public boolean isInlined(int line) {
		return lineMap.isInlined(this, line);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getTimeStamp() {
		return timestamp;
	}

	@Override
	public int hashCode() {
		return unadjustedFullPath.hashCode();
	}

	@Override
	public boolean isBinary() {
		// A file whose own index equals its image index counts as binary, for example index 5 with
		// imageIndex 5.
		return imageIndex == index;
	}

	@Override
	public void setTimeStamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void extractUniqueThreadIds(Collection<IUniqueThreadID> out) {
		for (IFunction function : functions) {
			function.extractUniqueThreadIds(out);
		}
	}

}
