/*
 * Describes an identifier that carries an int UID, a long UID from the VM and a name that may be
 * null. It extends the extraction interface, and every extract method defaults to doing nothing,
 * so an ID adds nothing to any sink unless an implementer overrides that method.
 */
package com.belbelio.streamline.report.model.uids;

import com.belbelio.streamline.report.model.IBasicSourceReference;
import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IExtractable;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.ISourceFile;
import com.belbelio.streamline.report.model.ISourceLineReference;

import java.util.BitSet;
import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

public interface IUniqueID extends IExtractable {

	/**
	 * 
	 * @return The UID.
	 */
	int getUID();
	
	/**
	 * 
	 * @return The UID coming from the VM.
	 */
	long getVmUID();
	
	/**
	 * 
	 * @return A mnemonic name, but might be null.
	 */
	@Nullable String getName();
	
	/**
	 * This and the other defaults below leave the given sink unchanged, so it stays as the caller
	 * passed it.
	 */
	@Override
	default void extractCallChainLinks(Collection<ICallPath> sink) {}

	@Override
	default void extractDisassemblyLines(BitSet sink) {}

	@Override
	default void extractFunctions(Collection<IFunction> sink) {}

	@Override
	default void extractSourceFiles(Collection<ISourceFile> sink) {}
	
	@Override
	default void extractBasicSourceReferences(Collection<IBasicSourceReference> sink) {}
	
	@Override
	default void extractSourceLineReferences(Collection<ISourceLineReference> sink) {}
}
