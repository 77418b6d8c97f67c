package com.belbelio.streamline.report.model.icounters.callpathsandfunctions;

import com.belbelio.streamline.report.model.CallPathNodeType;
import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPathCounterSet;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPaths;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionView;
import com.belbelio.streamline.report.model.icounters.io.ICallPathFactory;
import com.belbelio.streamline.report.model.uids.UniqueThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A node in the call path tree. Its type decides which fields are set: a function node holds a
 * function, a UID node holds a uid, and a VM UID node holds a vmUID.
 */
public final class CallPath extends CallPathCommon {

	/**
	 * Factory for creating call paths of each node type.
	 */
	public static class CallPathFactory implements ICallPathFactory<CallPath> {

		private final @NonNull IInstructionCounterCallPaths callPaths;

		/**
		 * Constructor.
		 * 
		 * @param callPaths the call paths the created nodes belong to.
		 */
		public CallPathFactory(@NonNull IInstructionCounterCallPaths callPaths) {
			this.callPaths = callPaths;
		}

		@Override
		public @NonNull CallPath createForFunction(int id, @Nullable CallPath parent,
				@NonNull IInstructionCounterFunctionView functionView,
				@NonNull IInstructionCounterCallPathCounterSetFactory countersFactory) {
			// Function nodes carry only the function, with no uid, vmUID, name or thread.
			return new CallPath(callPaths, CallPathNodeType.FUNCTION, id, parent, null, null, null,
					functionView.getFunction(), countersFactory, null);
		}

		@Override
		public @NonNull CallPath createForUID(int id, @Nullable CallPath parent, int uid, @Nullable String name,
				@NonNull IInstructionCounterCallPathCounterSetFactory countersFactory,
				@Nullable UniqueThread thread) {
			// UID nodes have an optional display name and thread.
			return new CallPath(callPaths, CallPathNodeType.UID, id, parent, null, uid, name, null, countersFactory,
					thread);
		}

		@Override
		public @NonNull CallPath createForVmUID(int id,
				@Nullable CallPath parent,
				long vmUID,
				@Nullable String name,
				@NonNull IInstructionCounterCallPathCounterSetFactory countersFactory) {
			// VM UID nodes never carry a thread.
			return new CallPath(callPaths, CallPathNodeType.VMUID, id, parent, vmUID, null, name, null, countersFactory,
					null);
		}
	}

	private final @Nullable Long mVmUID;
	private final @Nullable Integer mUID;
	private final @Nullable String extraNameForLink;
	private final @Nullable IFunction mFunction;
	private final int mCallPathId;
	private final @NonNull CallPathNodeType mType;
	private final @Nullable ICallPath mParent;
	private final @NonNull IInstructionCounterCallPathCounterSet counters;
	/**
	 * The root has depth 0 and each child adds one. Stored as a short, so the value wraps past
	 * 32767.
	 */
	private final short mDepth;
	/**
	 * Stays null until the first child registers, so leaves allocate no list.
	 */
	private @Nullable List<@NonNull ICallPath> mChildren;
	/**
	 * Lazily built cache of getFullName.
	 */
	private @Nullable String mFullName;
	/**
	 * This is used for caching the total accumulated stack size for this call path.
	 */
	private final int mStack;
	@Nullable
	private final UniqueThread thread;
	private final @NonNull IInstructionCounterCallPaths mCallPaths;

	/**
	 * Creates a call path node and registers it with its parent.
	 * 
	 * @param callPaths the call paths this node belongs to.
	 * @param type the node type.
	 * @param id the callPathID.
	 * @param parent the parent call path node, if any.
	 * @param vmUID the VM UID to use.
	 * @param uid the UID to use.
	 * @param extraNameForLink the name to use.
	 * @param function the function that can be referenced.
	 * @param countersFactory creates the counters for this node.
	 * @param thread the thread of this node, if any.
	 */
	protected CallPath(@NonNull IInstructionCounterCallPaths callPaths, @NonNull CallPathNodeType type, int id,
			@Nullable CallPath parent, @Nullable Long vmUID, @Nullable Integer uid, @Nullable String extraNameForLink,
			@Nullable IFunction function, @NonNull IInstructionCounterCallPathCounterSetFactory countersFactory,
			@Nullable UniqueThread thread) {
		super();
		mCallPaths = callPaths;
		this.extraNameForLink = extraNameForLink;
		this.thread = thread;
		mType = type;
		mCallPathId = id;
		mParent = parent;
		mVmUID = vmUID;
		mFunction = function;
		mUID = uid;
		mDepth = (short) ((parent != null) ? parent.mDepth + 1 : 0);

		/* register with the parent */
		if (parent != null) {
			// The parent must be built first. The child is added before its own counters exist,
			// and children keep creation order.
			parent.getMutablechildren().add(this);
		}
		final int functionStack = (function != null) ? function.getStackSize() : 0;
		final int parentStack = (parent != null) ? parent.mStack : 0;

		// For example, a parent stack of 64 and a function stack of 32 give 96. UID and VM UID
		// nodes, and functions with a stack size of 0 or less, keep the parent's 64.
		if (functionStack > 0) {
			// add the function's own stack on top of the parent's
			mStack = functionStack + parentStack;
		} else {
			// just pass the stack up
			mStack = parentStack;
		}

		// Created last, so the factory sees every other field of this node already set.
		this.counters = countersFactory.create(this);
	}

	@Override
	public @NonNull IInstructionCounterCallPaths getCallPaths() {
		return mCallPaths;
	}

	@Override
	public @NonNull List<@NonNull ICallPath> getChildren() {
		if (mChildren != null) {
			// Returns the live internal list, not a copy.
			return mChildren;
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public @NonNull IInstructionCounterCallPathCounterSet getCounters() {
		return counters;
	}

	@Override
	public int getDepth() {
		return mDepth;
	}

	@Override
	public @Nullable String getExtraNameForLink() {
		return extraNameForLink;
	}

	@Override
	public String getFullName() {
		String fullname = mFullName;

		// Built once and cached. Building it also fills the caches of all ancestors through the
		// recursive calls.
		if (fullname == null) {
			final StringBuilder buffer = new StringBuilder();
			makeFullName(buffer);

			mFullName = fullname = buffer.toString();
		}

		return fullname;
	}

	@Override
	public @Nullable IFunction getFunction() {
		return mFunction;
	}

	@Override
	public int getID() {
		return mCallPathId;
	}

	@Override
	public @Nullable Integer getUID() {
		return mUID;
	}

	@Override
	public @Nullable Long getVmUID() {
		return mVmUID;
	}

	@Override
	public @NonNull String getName() {
		final StringBuilder buffer = new StringBuilder();

		@Nullable
		final String name = extraNameForLink;

		switch (mType) {
		case FUNCTION:
			assert mFunction != null;
			buffer.append(mFunction.getName());
			break;
		case UID:
			if (name != null) {
				buffer.append(name);
			}
			break;
		case VMUID:
			assert mVmUID != null;
			if (name != null) {
				// For example, name "vm" and id 7 give "(vm #7)". With no name the result is "(VM
				// #7)".
				buffer.append("(").append(name).append(" #").append(mVmUID).append(")");
			} else {
				buffer.append("(VM #").append(mVmUID).append(")");
			}
			break;
		default:
			throw new AssertionError(mType);
		}

		return buffer.toString();
	}

	/**
	 * @return the parent of this call chain link node, or <code>null</code>
	 */
	@Override
	public final @Nullable ICallPath getParentCallChainLink() {
		return mParent;
	}

	@Override
	public int getStackSize() {
		return mStack;
	}

	@Override
	public @NonNull CallPathNodeType getType() {
		return mType;
	}

	@Override
	public String toString() {
		return getName();
	}

	private @NonNull List<@NonNull ICallPath> getMutablechildren() {
		List<@NonNull ICallPath> children = mChildren;
		if (children == null) {
			// Starts with capacity 1 so that small child lists stay small.
			mChildren = children = new ArrayList<>(1);
		}
		return children;
	}

	private void makeFullName(StringBuilder buffer) {
		if (mParent != null) {
			buffer.append(mParent.getFullName());
		}

		// The separator is added only when the ancestors produced text, so a root named main with
		// a child work gives "main | work".
		if (buffer.length() > 0) {
			buffer.append(" | ");
		}

		buffer.append(getName());
	}

	@Override
	public @Nullable UniqueThread getUniqueThread() {
		return thread;
	}
}
