package com.belbelio.streamline.report.model;

import com.belbelio.streamline.report.model.uids.IUniqueThreadID;

import java.util.BitSet;
import java.util.Collection;

/**
 * A datamodel instance that needs to provide utility to extract metadata.
 */
public interface IExtractable {

    /**
     * @param callChainLinks the collection to collect the call chain links in.
     */
    void extractCallChainLinks(Collection<ICallPath> callChainLinks);

    /**
     * @param disassemblyLineSet the bitset that the extractor should append to. This method will not reset the bitset
     *            or any portion of it.
     */
    void extractDisassemblyLines(BitSet disassemblyLineSet);

    /**
     * @param functions the list to collect the functions in.
     */
    void extractFunctions(Collection<IFunction> functions);

    /**
     * @param result the list to collect the sourceFiles in.
     */
    void extractSourceFiles(Collection<ISourceFile> result);

    /**
     * @param basicSourceReferences the list to collect the source files / functions in.
     */
    void extractBasicSourceReferences(Collection<IBasicSourceReference> basicSourceReferences);

    /**
     * @param sourceLineReferences the list to collect the source files / functions in.
     */
    void extractSourceLineReferences(Collection<ISourceLineReference> sourceLineReferences);

    /**
     * @param collection the list to collect the unique thread ids in
     */
    void extractUniqueThreadIds(Collection<IUniqueThreadID> collection);

}
