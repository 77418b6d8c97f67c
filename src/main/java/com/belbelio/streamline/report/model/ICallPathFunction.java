package com.belbelio.streamline.report.model;

import com.belbelio.streamline.report.model.icounters.IInstructionCounterGetter;
import com.belbelio.streamline.report.model.uids.IUniqueThreadID;

import java.util.BitSet;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A function is a collection of call paths possibly hit from all over the application that
 * share the same function as the leaf/destination of the node.
 * 
 * @see IFunction
 */
public interface ICallPathFunction extends IExtractable, IInstructionCounterGetter {
    /**
     * @return list containing zero or more of the call paths of this function
     */
    @NonNull
    List<@NonNull ICallPath> getCallPaths();

    /**
     * @param counterSetKey the counter set key
     * @param counterSlot the counter slot to get.
     * @return the sum of all call paths for this function
     */
    public long getCallPathTotalCounterValue(int counterSetKey, int counterSlot);

    /**
     * @return function associated with this entry
     */
    @NonNull
    IFunction getFunction();

    /**
     * @return sum of all call stack instance counts that belong to this function.
     */
    int getInstanceCount();

    /**
     * @return Find the maximum counter value in this function looking at all its call paths.
     */
    long getMaxValue(int counterSlot);

    /**
     * @return name of the function associated with this function entry
     */
    public default @NonNull String getName() {
        // Name, source file and the unknown status all come from the single function shared by
        // every call path of this entry.
        return getFunction().getName();
    }

    /**
     * @return selected source file for this function
     */
    public default ISourceFile getSourceFile() {
        return getFunction().getSourceFile();
    }

    /**
     * @return true if this function has any counter values with datapoints
     */
    public boolean hasAnyValues();

    /**
     * @return true if this function has no matching source file
     */
    public default boolean isUnknown() {
        return getFunction().isUnknown();
    }

    @Override
    default void extractDisassemblyLines(BitSet disassemblyLineSet) {
        getFunction().extractDisassemblyLines(disassemblyLineSet);
    }

    @Override
    public default void extractFunctions(Collection<IFunction> functions) {
        // Unlike ICallPath, this always adds a function, because getFunction is never null here.
        functions.add(getFunction());
    }

    @Override
    default void extractSourceFiles(Collection<ISourceFile> result) {
        getFunction().extractSourceFiles(result);
    }

    @Override
    default void extractBasicSourceReferences(Collection<IBasicSourceReference> basicSourceReferences) {
        getFunction().extractBasicSourceReferences(basicSourceReferences);
    }

    @Override
    default void extractSourceLineReferences(Collection<ISourceLineReference> sourceLineReferences) {
        getFunction().extractSourceLineReferences(sourceLineReferences);
    }

    @Override
    public default void extractUniqueThreadIds(Collection<IUniqueThreadID> collection) {
        // Each call path adds at most one thread id. Whether ids repeated across paths collapse
        // depends on the collection passed in.
        for (ICallPath link : getCallPaths()) {
            link.extractUniqueThreadIds(collection);
        }
    }
}
