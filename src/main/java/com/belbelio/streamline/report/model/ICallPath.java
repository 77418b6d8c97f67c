package com.belbelio.streamline.report.model;

import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPathCounterSet;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPaths;
import com.belbelio.streamline.report.model.uids.IUniqueThreadID;
import com.belbelio.streamline.report.model.uids.UniqueThread;
import com.belbelio.utils.NullChecking;

import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Callpath is a single link in the chain needed to describe the callstack of a function hit or a sample.
 */
public interface ICallPath extends Comparable<ICallPath>, IExtractable {

    @NonNull IInstructionCounterCallPaths getCallPaths();

    /**
     * @return address of function for this link or 0
     */
    public default long getAddress() {
        // Structure-only links carry no function, so the address comes from the first descendant
        // in depth-first order that has one. That node is never structure-only, so its function is
        // non-null. The result is 0 only when no link in this subtree has a function.
        ICallPath link = getFirstNonEmptyNode();
        if (link != null) {
            IFunction function = NullChecking.neverNull(link.getFunction());
            return function.getAddress();
        }
        return 0;
    }

    /**
     * @return sub-links of this chain-link or an empty list.
     */
    @NonNull
    List<@NonNull ICallPath> getChildren();

    /**
     * @return counters for this link
     */
    @NonNull IInstructionCounterCallPathCounterSet getCounters();

    int getDepth();

    /**
     * Content to be added inside the name box on the right.
     * 
     * @return the extra name string
     */
    @Nullable String getExtraNameForLink();

    /**
     * @return full call-chain-name
     */
    @NonNull String getFullName();

    /**
     * @return function associated with this call-chain link, or null if link is only a UID
     */
    @Nullable IFunction getFunction();

    /**
     * @return id of this link
     */
    int getID();

    /**
     * @return the UID value associated with this link or null.
     */
    @Nullable Integer getUID();

    /**
     * @return the VM UID value associated with this link or null.
     */
    @Nullable Long getVmUID();

    /**
     * @return the name of this link
     */
    @NonNull String getName();

    /**
     * @return the parent of this link or null if it is the root-link.
     */
    @Nullable ICallPath getParentCallChainLink();

    /**
     * @return walk up the tree and return the first link that is a process UID
     */
    public default @Nullable ICallPath getRootUniqueProcess() {
        ICallPath node = this;
        while (node != null) {
            if (node.isProcessUID()) {
                return node;
            }
            node = node.getParentCallChainLink();
        }

        // The loop ends here only when neither this link nor any ancestor is a process UID. That
        // is expected only when starting from a VMUID link. The check runs only with assertions
        // enabled; otherwise null is returned silently.
        assert getType() == CallPathNodeType.VMUID;
        return null;
    }

    /**
     * @return walk to the tree and return the first parent-link with an non null unique thread id
     */
    public default @Nullable ICallPath getRootUniqueThread() {
        // Starts at this link itself, so a link with its own unique thread returns itself.
        ICallPath node = this;
        while (node != null) {
            if (node.getUniqueThread() != null) {
                return node;
            }
            node = node.getParentCallChainLink();
        }
        return null;
    }

    /** @return stack size of this link. */
    int getStackSize();

    /**
     * @return the concatenation of the links above the root non-structure-only node
     */
    public default @NonNull String getThreadName() {
        StringBuilder buffer = new StringBuilder();
        ICallPath root = getRootNonStructureOnlyNode();
        if (root != null) {
            ICallPath[] linkPath = root.getLinkPath();
            // Stops one short of the end, so the root non-structure-only node itself is left out.
            // For a link path of length 4, elements 0 to 2 are appended through their toString.
            // The result is empty when this link is structure-only.
            for (int i = 0; i < linkPath.length - 1; ++i) {
                buffer.append(linkPath[i]);
            }
        }
        return buffer.toString();
    }

    /**
     * @return total value of the first counter of the first counter set in this link
     */
    public default long getTotalSamples() {
        // Counter set key 0 and slot 0 are taken as the sample counter.
        return getCounters().getTotalCounterValue(0, 0);
    }

    /**
     * @return the type of this link
     */
    @NonNull CallPathNodeType getType();

    /**
     * @param recurse when set to true, this function will try to retrieve the parent uid of initial node if current
     *            node does not have one.
     * @return the unique id of this or null if its structural.
     */
    public default @Nullable Integer getUniqueID(boolean recurse) {
        // A UID link answers with its own UID. A VMUID link always answers null, even when
        // recursing. A FUNCTION link climbs only when recurse is true, and the climb stops at the
        // first UID or VMUID ancestor.
        switch (getType()) {
        case UID:
            return NullChecking.neverNull(getUID());
        case VMUID:
            return null;
        case FUNCTION:
            ICallPath parentCallChainLink = getParentCallChainLink();
            if (recurse && parentCallChainLink != null) {
                return parentCallChainLink.getUniqueID(true);
            }

            return null;
        default:
            throw new AssertionError(getType());
        }
    }

    /**
     * @param recurse when set to true, this function will try to retrieve the parent uid of initial node if current
     *            node does not have one.
     * @return the vm unique id of this or null if its structural.
     */
    public default @Nullable Long getVmUID(boolean recurse) {
        // This mirrors getUniqueID with the roles swapped: UID and FUNCTION links climb when
        // recurse is true. Only a VMUID link returns its own value.
        switch (getType()) {
        case UID:
        case FUNCTION:
            ICallPath parentCallChainLink = getParentCallChainLink();
            if (recurse && parentCallChainLink != null) {
                return parentCallChainLink.getVmUID(true);
            }

            return null;
        case VMUID:
            return NullChecking.neverNull(getVmUID());
        default:
            throw new AssertionError(getType());
        }
    }

    /**
     * @return true if there are children links to this link
     */
    public default boolean hasChildren() {
        return !getChildren().isEmpty();
    }

    /**
     * @return true if this link or its parent contains a function marked as having unknown stack.
     */
    public default boolean hasUnknownStack() {
        // This recurses up to the root, so the cost grows with depth. An unknown stack anywhere
        // above this link makes it true.
        IFunction function = getFunction();
        if (function != null && function.hasUnknownStack()) {
            return true;
        }

        ICallPath parent = getParentCallChainLink();
        if (parent != null && parent.hasUnknownStack()) {
            return true;
        }

        return false;
    }

    /**
     * @param potentialParents check if this link is a descendant of any of the elements in {@code potentialParents}
     * @return true if this is a child-link that belongs to potentialParent
     */
    public default boolean isDescendantOf(Collection<ICallPath> potentialParents) {

        for (ICallPath potentialParent : potentialParents) {
            if (isDescendantOf(potentialParent)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param potentialParent the function to verify whether it is or no initial function parent
     * @return true if this is a child-link that belongs to potentialParent
     */
    public default boolean isDescendantOf(ICallPath potentialParent) {
        // A descendant must be strictly deeper. This early exit relies on getDepth agreeing with
        // the parent chain. Ancestors are matched by identity, not by equals.
        if (getDepth() <= potentialParent.getDepth()) {
            return false;
        }

        ICallPath parent = getParentCallChainLink();
        while (parent != null) {
            if (parent == potentialParent) {
                return true;
            }

            parent = parent.getParentCallChainLink();
        }

        return false;
    }

    /**
     * @return true if this link represents a UID and its parent is either absent or a {@link CallPathNodeType#VMUID}
     *         node
     */
    public default boolean isProcessUID() {
        ICallPath parent = getParentCallChainLink();
        // A UID is a process UID when it is a root, or when it sits directly under a VMUID link. A
        // UID below another UID is treated as a thread-level UID.
        if (getType() == CallPathNodeType.UID && (parent == null || parent.getType() == CallPathNodeType.VMUID)) {
            return true;
        }

        return false;
    }

    /**
     * @return true if this chain-link has no function and is only relevant to show the call-tree structure
     */
    public default boolean isStructureOnlyNode() {
        if (getFunction() == null) {
            return true;
        }
        return false;
    }

    /**
     * Walk the hierarchy and return the first ancestor before the one that is structure-only-node
     * 
     * @return the first parent-node which is not structure-only
     */
    public default @Nullable ICallPath getRootNonStructureOnlyNode() {
        ICallPath root = null;
        ICallPath node = this;
        // The walk stops at the first structure-only ancestor. For VMUID > UID > f > g, calling
        // this on g returns f. Calling it on a structure-only link returns null.
        while (node != null && !node.isStructureOnlyNode()) {
            root = node;
            node = node.getParentCallChainLink();
        }
        return root;
    }

    /**
     * @return the UniqueThread grouping neighbours in the callpath hierarchy.
     */
    public default @Nullable UniqueThread getUniqueThread() {
        // With this default, getRootUniqueThread and extractUniqueThreadIds find nothing unless an
        // implementation overrides it.
        return null;
    }

    @Override
    public default void extractUniqueThreadIds(Collection<IUniqueThreadID> collection) {
        // At most one id is added: the one from the nearest link, this one or an ancestor, that
        // has a unique thread.
        ICallPath rootUniqueThread = getRootUniqueThread();
        if (rootUniqueThread != null) {
            UniqueThread uniqueThread = rootUniqueThread.getUniqueThread();
            if (uniqueThread != null) {
                collection.add(uniqueThread);
            }
        }
    }

    /**
     * @param pattern a pattern to match against this link's and its children name
     * @return true if this link's name or any of its children names matches the given pattern.
     */
    public default boolean matches(Pattern pattern) {
        Matcher matcher = pattern.matcher(getName());
        if (matcher.find()) {
            return true;
        }

        List<@NonNull ICallPath> children = getChildren();
        if (hasChildren()) {
            for (ICallPath child : children) {
                if (child.matches(pattern)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @return this link if the node is non structure only or the first non empty node
     */
    public default @Nullable ICallPath getFirstNonEmptyNode() {
        // The search is pre-order and follows children in list order. The first function link
        // found wins, and siblings after it are not visited.
        if (!isStructureOnlyNode()) {
            return this;
        }

        List<@NonNull ICallPath> children = getChildren();
        if (hasChildren()) {
            for (ICallPath child : children) {
                ICallPath result = child.getFirstNonEmptyNode();
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    @Override
    public default int compareTo(ICallPath node) {
        // Links sort by type first, in the order VMUID, then UID, then FUNCTION, and then by
        // ascending ID within a type.
        int order = compareWith(getType(), node.getType());
        if (order != 0) {
            return order;
        }

        return Integer.compare(getID(), node.getID());
    }

    /**
     * @param first first type to compare
     * @param second other type to compare
     * @return the int value of the type order
     */
    private static int compareWith(@NonNull CallPathNodeType first, @NonNull CallPathNodeType second) {
        // Every type pair returns the negation of its swapped pair, which keeps compareTo
        // antisymmetric. A new CallPathNodeType value must be added to every branch, or
        // comparisons throw AssertionError.
        switch (first) {
        case FUNCTION:
            switch (second) {
            case VMUID:
            case UID:
                return 1;
            case FUNCTION:
                return 0;
            default:
                throw new AssertionError(first);
            }

        case UID:
            switch (second) {
            case VMUID:
                return 1;
            case UID:
                return 0;
            case FUNCTION:
                return -1;
            default:
                throw new AssertionError(first);
            }

        case VMUID:
            switch (second) {
            case UID:
            case FUNCTION:
                return -1;
            case VMUID:
                return 0;
            default:
                throw new AssertionError(first);
            }

        default:
            throw new AssertionError(first);
        }
    }

    /**
     * @return the iterable can be used to walk through currentLink and its parents till root.
     */
    public default @NonNull Iterable<@NonNull ICallPath> walkToRoot() {
        // Each call to iterator() starts again at this link, and this link is the first element
        // returned. The iterator supports no removal.
        return () -> {
            return new Iterator<ICallPath>() {
                private ICallPath current;

                {
                    this.current = ICallPath.this;
                }

                @Override
                public boolean hasNext() {
                    return current != null;
                }

                @Override
                public ICallPath next() {
                    if (current == null) {
                        throw new NoSuchElementException();
                    }

                    ICallPath path = current;
                    current = current.getParentCallChainLink();
                    return NullChecking.neverNull(path);
                }
            };
        };

    }

    /**
     * @return largest stack size in this link and all its children
     */
    public default int getLargestStackUsageInChain() {
        // This recurses over the whole subtree, so the call depth equals the height of the tree
        // below this link.
        int largest = getStackSize();

        List<@NonNull ICallPath> children = getChildren();
        if (hasChildren()) {
            for (ICallPath child : children) {
                int size = child.getLargestStackUsageInChain();
                if (size > largest) {
                    largest = size;
                }
            }
        }

        return largest;
    }

    /**
     * @return an array of ICallpath elements in order starting from the root link and ending with this link
     */
    public default @NonNull ICallPath @NonNull [] getLinkPath() {
        // The array is filled from the end, which requires the root to have depth 0 and each
        // parent to be exactly one shallower. For depth 2, the length is 3, this link goes in
        // index 2 and the root in index 0.
        ICallPath[] links = new ICallPath[getDepth() + 1];

        int i = getDepth();
        ICallPath link = this;
        while (link != null) {
            links[i--] = link;
            link = link.getParentCallChainLink();
        }

        return links;
    }

    @Override
    public default void extractCallChainLinks(Collection<ICallPath> callChainLinks) {
        // Only this link is added. Children are not collected.
        callChainLinks.add(this);
    }

    @Override
    public default void extractDisassemblyLines(BitSet disassemblyLineSet) {
        // A structure-only link has no function, so it adds nothing here or in the other extract
        // methods below.
        final IFunction function = getFunction();
        if (function != null) {
            function.extractDisassemblyLines(disassemblyLineSet);
        }
    }

    @Override
    public default void extractFunctions(Collection<IFunction> functions) {
        final IFunction function = getFunction();
        if (function != null) {
            functions.add(function);
        }
    }

    @Override
    public default void extractSourceFiles(Collection<ISourceFile> result) {
        final IFunction function = getFunction();
        if (function != null) {
            function.extractSourceFiles(result);
        }
    }

    @Override
    public default void extractBasicSourceReferences(Collection<IBasicSourceReference> basicSourceReferences) {
        final IFunction function = getFunction();
        if (function != null) {
            function.extractBasicSourceReferences(basicSourceReferences);
        }
    }

    @Override
    public default void extractSourceLineReferences(Collection<ISourceLineReference> sourceLineReferences) {
        final IFunction function = getFunction();
        if (function != null) {
            function.extractSourceLineReferences(sourceLineReferences);
        }
    }
}
