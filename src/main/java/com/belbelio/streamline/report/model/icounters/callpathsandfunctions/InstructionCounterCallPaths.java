/*
 * Collects the call path tree produced by a reader and indexes it by ID, by function and by root.
 * load passes the reader a callback that records each call path as it is read, tracking the
 * deepest stack and the longest name. After reading, a lone VMUID root is replaced by its
 * children, and the reader's result is returned.
 */
package com.belbelio.streamline.report.model.icounters.callpathsandfunctions;

import com.belbelio.streamline.report.model.CallPathNodeType;
import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPaths;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionViews;
import com.belbelio.streamline.report.model.icounters.io.legacyimpl.ICallPathsReader;
import com.belbelio.streamline.report.model.uids.IUniqueIds;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class InstructionCounterCallPaths implements IInstructionCounterCallPaths {
    private final @NonNull List<@NonNull ICallPath> mAllCallChainLinks = new ArrayList<>();
    private final @NonNull TIntObjectHashMap<CallPath> mCallChainLinkByID = new TIntObjectHashMap<>();
    private final @NonNull Map<@NonNull IFunction, @NonNull Set<@NonNull ICallPath>> mCallPathsByFunction = new HashMap<>();
    /**
     * Longest call path name seen by load, and empty before then.
     */
    private @NonNull String mLargestCallPathName = "";
    private int mMaxStack;
    private final @NonNull List<@NonNull ICallPath> mRootCallChainLinks = new ArrayList<>();
    private final @NonNull IUniqueIds mUniqueIds;

    public InstructionCounterCallPaths(final @NonNull IUniqueIds uniqueIds) {
        mUniqueIds = uniqueIds;
    }

    @Override
    public @Nullable ICallPath getCallPathByID(int id) {
        return mCallChainLinkByID.get(id);
    }

    @Override
    public String getLargestCallPathName() {
        return mLargestCallPathName;
    }

    public int getMaxStack() {
        return mMaxStack;
    }

    @Override
    public List<@NonNull ICallPath> getRootCallPaths() {
        return Collections.unmodifiableList(mRootCallChainLinks);
    }

    /**
     * Each call adds to the existing collections rather than replacing them.
     */
    public <T extends IInstructionCounterCallPathCounterSetFactory & IInstructionCounterFunctionViews> @NonNull T load(
            final @NonNull ICallPathsReader<CallPath, @NonNull T> reader) throws IOException, InterruptedException {
        final @NonNull T result = reader.read(mUniqueIds, callChainLink -> {
            mMaxStack = Math.max(mMaxStack, callChainLink.getStackSize());
            mAllCallChainLinks.add(callChainLink);
            mCallChainLinkByID.put(callChainLink.getID(), callChainLink);
            // Call paths without a parent are roots. The assertions require all roots to share one
            // type, either VMUID or UID.
            if (callChainLink.getParentCallChainLink() == null) {
                assert callChainLink.getType() == CallPathNodeType.VMUID
                        || callChainLink.getType() == CallPathNodeType.UID;
                assert mRootCallChainLinks.isEmpty()
                        || mRootCallChainLinks.get(0).getType() == callChainLink.getType();
                mRootCallChainLinks.add(callChainLink);
            }

            final @NonNull String name = callChainLink.getName();
            // The comparison is strictly longer, so among names of equal length the first one read
            // is kept.
            if (name.length() > mLargestCallPathName.length()) {
                mLargestCallPathName = name;
            }

            final @Nullable IFunction function = callChainLink.getFunction();
            if (function != null) {
                // There is one set per function, and a call path equal to one already present is
                // not added twice.
                mCallPathsByFunction.computeIfAbsent(function, f -> new HashSet<>()).add(callChainLink);
            }
        });

        // Exactly one VMUID root is unwrapped so that its children become the roots. Several
        // roots, or a UID root, are left as read.
        if (mRootCallChainLinks.size() == 1) {
            final @NonNull ICallPath root = mRootCallChainLinks.get(0);
            if (root.getType() == CallPathNodeType.VMUID) {
                // Remove root node
                final @NonNull List<@NonNull ICallPath> children = root.getChildren();
                mRootCallChainLinks.clear();
                mRootCallChainLinks.addAll(children);
            }
        }

        return result;
    }

    @Override
    public @NonNull Collection<@NonNull ICallPath> getCallPathsByFunction(final @NonNull IFunction function) {
        // Returns a read-only view of the live set, or an empty set when the function has no call
        // paths.
        final Set<ICallPath> link = mCallPathsByFunction.get(function);
        if (link == null) {
            return Collections.emptySet();
        }

        return Collections.unmodifiableCollection(link);
    }
}
