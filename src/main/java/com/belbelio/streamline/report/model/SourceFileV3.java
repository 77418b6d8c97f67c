/*
 * Models one source file of an image: it owns a list of functions that callers add, answers
 * line-to-function lookups by scanning their line ranges, and forwards call-chain,
 * disassembly-line and thread-id extraction to each function. Its path can be rewritten by an
 * optional set of path substitutions; that adjusted path drives ordering, equality, hashing and
 * the existence check, while getName uses the path as given. Image and file uids are stored as
 * longs and handed out as int indexes.
 */
package com.belbelio.streamline.report.model;

import com.belbelio.streamline.report.model.uids.IUniqueThreadID;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class SourceFileV3 implements ISourceFile {
	private final long imageUid;
	private final long sourceFileUid;
	private final @NonNull File source;
	private final @NonNull String sourcePath;
	private final long timestamp;
	private final boolean isBinary;
	private final @Nullable PathSubstitutionsFile pathSubstitutions;
	/**
	 * Grows only through add; getFunctions returns this same list, so changes callers make through
	 * it are seen here.
	 */
	private final @NonNull ArrayList<IFunction> functions = new ArrayList<>();
	public SourceFileV3(final long imageUid, final long sourceFileUid, @NonNull final String sourcepath, final long timestamp, final boolean isBinary, final @Nullable PathSubstitutionsFile pathSubstitutionsFile) {
		this.imageUid = imageUid;
		this.sourceFileUid = sourceFileUid;
		this.source = new File(sourcepath);
		this.sourcePath = sourcepath;
		this.timestamp = timestamp;
		this.isBinary = isBinary;
		this.pathSubstitutions = pathSubstitutionsFile;
	}
	

	@Override
	public void add(final IFunction function) {
		functions.add(function);
	}
	
	@Override
	public int compareTo(final ISourceFile other) {
	    // Identity shortcut skips computing the path, which may run the substitutions.
	    if (this == other)
	        return 0;
		return this.computeFullPath().compareTo(other.computeFullPath());
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
            return true;
        }
	    if (obj instanceof SourceFileV3) {
	    	final SourceFileV3 other = (SourceFileV3) obj;
	    	final int compare = this.compareTo(other);
	    	
	    	if (compare == 0) {
	    		return true;
	    	}
	    }
	    
	    return false;
	}
	
	@Override
	public boolean exists() {
		// Checks the substituted path, not the stored one, so a file whose prefix is remapped is
		// looked for at its new place.
		return new File(computeFullPath()).exists();
	}

	@Override
	public void extractCallChainLinks(final Collection<ICallPath> out) {
	    for (IFunction f : functions) {
	        f.extractCallChainLinks(out);
	    }
	}
	
	@Override
	public void extractDisassemblyLines(final BitSet bitSet) {
	    for (IFunction f : functions) {
            f.extractDisassemblyLines(bitSet);
        }
	}
	
	@Override
	public void extractFunctions(final Collection<IFunction> out) {
		out.addAll(functions);
	}

	@Override
	public void extractSourceFiles(final Collection<ISourceFile> out) {
		out.add(this);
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
		if (pathSubstitutions != null) {
			// Recomputed on every call; no adjusted path is cached.
			return PathSubstitutionsFile.adjustPathForSubstitutions(sourcePath, pathSubstitutions.getPathSubstitutions());
		} else {
			return sourcePath;
		}
	}

	@Override
	public @NonNull String getUnadjustedFullPath() {
		return computeFullPath();
	}	
	
	@Override
	public int getDirIndex() {
		return -1;
	}


	@Override
	public @Nullable IFunction getFunction(final int lineNumber) {
		for (IFunction f : functions) {
		    final int first = f.getFirstSourceLine();
		    final int last = f.getLastSourceLine();
			if (lineNumber >= first && lineNumber <= last) {
				return f;
			}
		}
		return null;
	}

	@Override
	public ArrayList<IFunction> getFunctions() {
		return functions;
	}
	
	@Override
	public int getImageIndex() {
		// The cast keeps only the low 32 bits of the uid.
		return (int)imageUid;
	}

	@Override
	public int getIndex() {
		return (int)sourceFileUid;
	}

	@Override
	public @NonNull String getName() {
		return source.getName();
	}
	
	@Override
	public int getIndexOffset() {
		return 1;
	}
	

	@Override
	public int getIndexCount() {
		return -1;
	}

	
	@Override
	public SourceFileV3 getSourceFile() {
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
		return isBinary;
	}

	@Override
	public boolean isInlined(final int line) {
		return false;
	}
	


	/**
	 * The timestamp is final; the call has no effect.
	 */
	@Override
	public void setTimeStamp(final long timeStamp) {}
	
	@Override
	public String toString() {
		return getName();
	}
	

    @Override
    public void extractUniqueThreadIds(Collection<IUniqueThreadID> uniqueThreadIds) {
        for (IFunction function : functions) {
            function.extractUniqueThreadIds(uniqueThreadIds);
        }
        
    }
}
