package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import com.belbelio.streamline.analysis.model.StaticCounterSeriesKey;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.misc.TaskId;

import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.OptionalInt;
import java.util.Queue;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Helper class to parse Midgard activity events and generate activity information through
 * the appropriate I/O object.
 */
public final class MidgardActivityParser implements IMidgardActivityParser
{
	/**
	 * Job slot attribute match list specifying that we're using the context-atom relationship.
	 */
	private static final String ATTRIB_MATCH_LIST_CTX_NR_ATOM_NR = "ctx_nr,atom_nr";

	/**
	 * Index into the job slot-related arrays for the fragment job slot.
	 */
	private static final int FRAG_JOB_SLOT = 0;

	/**
	 * Index into the job slot-related arrays for the vertex job slot.
	 */
	private static final int VERT_JOB_SLOT = 1;

	/**
	 * Index into the job slot-related arrays for the OpenCL job slot.
	 */
	private static final int OPENCL_JOB_SLOT = 2;

	/**
	 * Basic representation of a Midgard context applicable to the cinstr domain.
	 */
	private static final class CinstrContext
	{
		/* User space number, -1 until set by a context-add-nr event. */
		private long mNr = -1;

		/**
		 * The number stays -1 until a context-add-nr event is evaluated for this context.
		 */
		public CinstrContext()
		{
		}

		/**
		 * Return the number for this context.
		 *
		 * @return Number for this context.
		 */
		public final long getNr()
		{
			return mNr;
		}

		/**
		 * Set the number for this context, useful when this becomes available after a context-add-nr event.
		 *
		 * @param nr New number for this context.
		 */
		public final void setNr(final long nr)
		{
			// This may be called more than once for a context, and the last number wins.
			mNr = nr;
		}

		@Override
		public final String toString()
		{
			return "CinstrContext {nr: " + mNr + "}";
		}

		/**
		 * Verify that this cinstr context can have no more relations, because it has been deleted.
		 */
		public final void verifyUnreferenced()
		{
			/* Nothing. */
		}
	}

	/**
	 * Basic representation of a Midgard atom applicable to the cinstr domain.
	 */
	private static final class CinstrAtom
	{
		/* The atom's number. */
		private final long mNr;

		/* The context this atom is retained on. Null if not retained. */
		private CinstrContext mContext;

		public CinstrAtom(final long nr)
		{
			mNr = nr;
		}

		/**
		 * Return the context this atom is retained on.
		 *
		 * @return Context this atom is retained on, or {@code null} if not retained.
		 */
		public final CinstrContext getContext()
		{
			return mContext;
		}

		/**
		 * Return the number for this atom.
		 *
		 * @return Number for this atom.
		 */
		public final long getNr()
		{
			return mNr;
		}

		/**
		 * Link this atom to the given context.
		 *
		 * @param context Context to retain the atom on.
		 */
		public final void retain(final CinstrContext context)
		{
			// An atom can be retained on only one context at a time. A second retain without an
			// unretain in between throws.
			if (mContext != null) {
				throw new RuntimeException(this + " has more than one context retained at a time");
			}
			mContext = context;
		}

		@Override
		public final String toString()
		{
			return "CinstrAtom {nr: " + mNr + "}";
		}

		/**
		 * Unlink from a context. This should happen in pairs with retains.
		 *
		 * @param context Context which the unretain event refers to. Assumed it's a context this atom is linked to.
		 */
		public final void unretain(final CinstrContext context)
		{
			// This is an identity comparison, so the context passed must be the very object last
			// retained. Unretaining an atom that holds no context throws as well.
			if (context != mContext) {
				throw new RuntimeException(
						this + " has different " + context + " unretained than last retained, " + mContext);
			}
			mContext = null;
		}

		/**
		 * Verify that this cinstr atom can have no more relations, because it has been deleted.
		 */
		public final void verifyUnreferenced()
		{
			// An atom still retained on a context cannot be deleted. Its unretain must be
			// evaluated before its delete.
			if (mContext != null) {
				throw new RuntimeException(this + " is being deleted but is still referenced");
			}
		}
	}

	/**
	 * Basic representation of a Midgard context applicable to the kbase domain.
	 */
	private static final class KbaseContext
	{
		/* User space number of the context. */
		private final long mNr;

		public KbaseContext(final long nr)
		{
			mNr = nr;
		}

		/**
		 * Return the number for this context.
		 *
		 * @return Number for this context.
		 */
		public final long getNr()
		{
			return mNr;
		}

		@Override
		public final String toString()
		{
			return "KbaseContext {nr: " + mNr + "}";
		}

		/**
		 * Verify that this kbase context can have no more relations, because it has been deleted.
		 */
		public final void verifyUnreferenced()
		{
			/* Nothing. */
		}
	}

	/**
	 * Basic representation of a Midgard atom applicable to the kbase domain.
	 */
	private static final class KbaseAtom
	{
		/* The atom's number. */
		private final long mNr;

		/* The context this atom is retained on. Null if not retained. */
		private KbaseContext mContext;

		public KbaseAtom(final long nr)
		{
			mNr = nr;
		}

		/**
		 * Return the context this atom is retained on.
		 *
		 * @return Context this atom is retained on, or {@code null} if not retained.
		 */
		public final KbaseContext getContext()
		{
			return mContext;
		}

		/**
		 * Return the number for this atom.
		 *
		 * @return Number for this atom.
		 */
		public final long getNr()
		{
			return mNr;
		}

		/**
		 * Link this atom to the given context.
		 *
		 * @param context Context to retain the atom on.
		 */
		public final void retain(final KbaseContext context)
		{
			// An atom can be retained on only one context at a time. A second retain without an
			// unretain in between throws.
			if (mContext != null) {
				throw new RuntimeException(this + " has more than one context retained at a time");
			}
			mContext = context;
		}

		@Override
		public final String toString()
		{
			return "KbaseAtom {nr: " + mNr + "}";
		}

		/**
		 * Unlink from a context. This should happen in pairs with retains.
		 *
		 * @param context Context which the unretain event refers to. Assumed it's a context this atom is linked to.
		 */
		public final void unretain(final KbaseContext context)
		{
			// This is an identity comparison, so the context passed must be the very object last
			// retained. Unretaining an atom that holds no context throws as well.
			if (context != mContext) {
				throw new RuntimeException(
						this + " has different " + context + " unretained than last retained, " + mContext);
			}
			mContext = null;
		}

		/**
		 * Verify that this kbase atom can have no more relations, because it has been deleted.
		 */
		public final void verifyUnreferenced()
		{
			// An atom still retained on a context cannot be deleted. Its unretain must be
			// evaluated before its delete.
			if (mContext != null) {
				throw new RuntimeException(this + " is being deleted but is still referenced");
			}
		}
	}

	/**
	 * Basic representation of a Midgard job slot applicable to the kbase domain.
	 */
	private static final class KbaseJobSlot
	{
		/**
		 * Job slot, see {@link #FRAG_JOB_SLOT}, {@link #VERT_JOB_SLOT} and {@link #OPENCL_JOB_SLOT}.
		 */
		private final int mNr;

		public KbaseJobSlot(final int nr)
		{
			mNr = nr;
		}

		public final int getNr()
		{
			return mNr;
		}

		@Override
		public final String toString()
		{
			return "KbaseJobSlot {nr: " + mNr + "}";
		}
	}

	/**
	 * Abstract representation of a Midgard event relative to either domain.
	 */
	private static abstract class Event
	{
		private final long mTime;

		/**
		 * The timestamp is what push uses to order events across the two domains.
		 */
		public Event(final long time)
		{
			mTime = time;
		}

		/**
		 * Immediately evaluate this event, emitting any relevant activity information it might contain.
		 *
		 * @param parser Parser to evaluate this event using.
		 * @throws IOException if something goes wrong while writing activity data.
		 */
		public abstract void eval(final MidgardActivityParser parser) throws IOException;

		public final long getTime()
		{
			return mTime;
		}
	}

	/**
	 * Representation of an event for adding a number to a Midgard context in the cinstr domain.
	 */
	private static final class CinstrContextAddNr extends Event
	{
		private final long mCtxPtr;

		private final long mCtxNr;

		public CinstrContextAddNr(final long time, final long ctxPtr, final long ctxNr)
		{
			super(time);
			mCtxPtr = ctxPtr;
			mCtxNr = ctxNr;
		}

		@Override
		public final void eval(final MidgardActivityParser parser)
		{
			// Evaluation is deferred until push merges this event with the other domain's queue.
			parser.cinstEvalContextAddNr(getTime(), mCtxPtr, mCtxNr);
		}
	}

	/**
	 * Representation of an event for deleting a Midgard atom in the cinstr domain.
	 */
	private static final class CinstrDeleteAtom extends Event
	{
		private final long mAtomPtr;

		public CinstrDeleteAtom(final long time, final long atomPtr)
		{
			super(time);
			mAtomPtr = atomPtr;
		}

		@Override
		public final void eval(final MidgardActivityParser parser)
		{
			parser.cinstEvalDeleteAtom(getTime(), mAtomPtr);
		}
	}

	/**
	 * Representation of an event for deleting a Midgard context in the cinstr domain.
	 */
	private static final class CinstrDeleteContext extends Event
	{
		private final long mCtxPtr;

		public CinstrDeleteContext(final long time, final long ctxPtr)
		{
			super(time);
			mCtxPtr = ctxPtr;
		}

		@Override
		public final void eval(final MidgardActivityParser parser)
		{
			parser.cinstEvalDeleteContext(getTime(), mCtxPtr);
		}
	}

	/**
	 * Representation of an event for creating a new Midgard atom in the cinstr domain.
	 */
	private static final class CinstrNewAtom extends Event
	{
		private final long mAtomPtr;

		private final long mAtomNr;

		public CinstrNewAtom(final long time, final long atomPtr, final long atomNr)
		{
			super(time);
			mAtomPtr = atomPtr;
			mAtomNr = atomNr;
		}

		@Override
		public final void eval(final MidgardActivityParser parser)
		{
			parser.cinstEvalNewAtom(getTime(), mAtomPtr, mAtomNr);
		}
	}

	/**
	 * Representation of an event for creating a new Midgard context in the cinstr domain.
	 */
	private static final class CinstrNewContext extends Event
	{
		private final long mCtxPtr;

		public CinstrNewContext(final long time, final long ctxPtr)
		{
			super(time);
			mCtxPtr = ctxPtr;
		}

		@Override
		public final void eval(final MidgardActivityParser parser)
		{
			parser.cinstEvalNewContext(getTime(), mCtxPtr);
		}
	}

	/**
	 * Representation of an event for linking a Midgard atom to a Midgard context in the cinstr domain.
	 */
	private static final class CinstrRetainAtomContext extends Event
	{
		private final long mAtomPtr;

		private final long mCtxPtr;

		public CinstrRetainAtomContext(final long time, final long atomPtr, final long ctxPtr)
		{
			super(time);
			mAtomPtr = atomPtr;
			mCtxPtr = ctxPtr;
		}

		@Override
		public final void eval(final MidgardActivityParser parser)
		{
			parser.cinstEvalRetainAtomContext(getTime(), mAtomPtr, mCtxPtr);
		}
	}

	/**
	 * Representation of an event for unlinking a Midgard atom from a Midgard context in the cinstr domain.
	 */
	private static final class CinstrUnretainAtomContext extends Event
	{
		private final long mAtomPtr;

		private final long mCtxPtr;

		public CinstrUnretainAtomContext(final long time, final long atomPtr, final long ctxPtr)
		{
			super(time);
			mAtomPtr = atomPtr;
			mCtxPtr = ctxPtr;
		}

		@Override
		public final void eval(final MidgardActivityParser parser)
		{
			parser.cinstEvalUnretainAtomContext(getTime(), mAtomPtr, mCtxPtr);
		}
	}

	/**
	 * Representation of an event for deleting a Midgard atom in the kbase domain.
	 */
	private static final class KbaseDeleteAtom extends Event
	{
		private final long mAtomPtr;

		public KbaseDeleteAtom(final long time, final long atomPtr)
		{
			super(time);
			mAtomPtr = atomPtr;
		}

		@Override
		public final void eval(final MidgardActivityParser parser)
		{
			parser.kbaseEvalDeleteAtom(getTime(), mAtomPtr);
		}
	}

	/**
	 * Representation of an event for deleting a Midgard context in the kbase domain.
	 */
	private static final class KbaseDeleteContext extends Event
	{
		private final long mCtxPtr;

		public KbaseDeleteContext(final long time, final long ctxPtr)
		{
			super(time);
			mCtxPtr = ctxPtr;
		}

		@Override
		public final void eval(final MidgardActivityParser parser)
		{
			parser.kbaseEvalDeleteContext(getTime(), mCtxPtr);
		}
	}

	/**
	 * Representation of an event for creating a new Midgard atom in the kbase domain.
	 */
	private static final class KbaseNewAtom extends Event
	{
		private final long mAtomPtr;

		private final long mAtomNr;

		public KbaseNewAtom(final long time, final long atomPtr, final long atomNr)
		{
			super(time);
			mAtomPtr = atomPtr;
			mAtomNr = atomNr;
		}

		@Override
		public final void eval(final MidgardActivityParser parser)
		{
			parser.kbaseEvalNewAtom(getTime(), mAtomPtr, mAtomNr);
		}
	}

	/**
	 * Representation of an event for creating a new Midgard context in the kbase domain.
	 */
	private static final class KbaseNewContext extends Event
	{
		private final long mCtxPtr;

		private final long mContextNr;

		public KbaseNewContext(final long time, final long ctxPtr, final long contextNr)
		{
			super(time);
			mCtxPtr = ctxPtr;
			mContextNr = contextNr;
		}

		@Override
		public final void eval(final MidgardActivityParser parser)
		{
			parser.kbaseEvalNewContext(getTime(), mCtxPtr, mContextNr);
		}
	}

	/**
	 * Representation of an event for registering a new Midgard job slot in the kbase domain.
	 */
	private static final class KbaseNewJobSlot extends Event
	{
		private final long mLpuPtr;

		private final long mLpuNr;

		public KbaseNewJobSlot(final long time, final long lpuPtr, final long lpuNr)
		{
			super(time);
			mLpuPtr = lpuPtr;
			mLpuNr = lpuNr;
		}

		@Override
		public final void eval(final MidgardActivityParser parser)
		{
			parser.kbaseEvalNewJobSlot(getTime(), mLpuPtr, mLpuNr);
		}
	}

	/**
	 * Representation of an event for linking a Midgard atom to a Midgard context in the kbase domain.
	 */
	private static final class KbaseRetainAtomContext extends Event
	{
		private final long mAtomPtr;

		private final long mCtxPtr;

		public KbaseRetainAtomContext(final long time, final long atomPtr, final long ctxPtr)
		{
			super(time);
			mAtomPtr = atomPtr;
			mCtxPtr = ctxPtr;
		}

		@Override
		public final void eval(final MidgardActivityParser parser)
		{
			parser.kbaseEvalRetainAtomContext(getTime(), mAtomPtr, mCtxPtr);
		}
	}

	/**
	 * Representation of an event for linking a Midgard atom to a Midgard job slot in the kbase domain.
	 */
	private static final class KbaseRetainAtomJobSlot extends Event
	{
		private final long mAtomPtr;

		private final long mLpuPtr;

		private final String mAttribMatchList;

		public KbaseRetainAtomJobSlot(final long time,
				final long atomPtr,
				final long lpuPtr,
				final String attribMatchList)
		{
			super(time);
			mAtomPtr = atomPtr;
			mLpuPtr = lpuPtr;
			mAttribMatchList = attribMatchList;
		}

		@Override
		public final void eval(final MidgardActivityParser parser) throws IOException
		{
			parser.kbaseEvalRetainAtomJobSlot(getTime(), mAtomPtr, mLpuPtr, mAttribMatchList);
		}
	}

	/**
	 * Representation of an event for unlinking a Midgard atom from a Midgard context in the kbase domain.
	 */
	private static final class KbaseUnretainAtomContext extends Event
	{
		private final long mAtomPtr;

		private final long mCtxPtr;

		public KbaseUnretainAtomContext(final long time, final long atomPtr, final long ctxPtr)
		{
			super(time);
			mAtomPtr = atomPtr;
			mCtxPtr = ctxPtr;
		}

		@Override
		public final void eval(final MidgardActivityParser parser)
		{
			parser.kbaseEvalUnretainAtomContext(getTime(), mAtomPtr, mCtxPtr);
		}
	}

	/**
	 * Representation of an event for unlinking a Midgard atom from a Midgard job slot in the kbase domain.
	 */
	private static final class KbaseUnretainAtomJobSlot extends Event
	{
		private final long mAtomPtr;

		private final long mLpuPtr;

		public KbaseUnretainAtomJobSlot(final long time, final long atomPtr, final long lpuPtr)
		{
			super(time);
			mAtomPtr = atomPtr;
			mLpuPtr = lpuPtr;
		}

		@Override
		public final void eval(final MidgardActivityParser parser) throws IOException
		{
			parser.kbaseEvalUnretainAtomJobSlot(getTime(), mAtomPtr, mLpuPtr);
		}
	}

	/**
	 * Number of jobs slots we know about.
	 */
	private static final int NR_JOB_SLOTS = 3;

	/**
	 * Number of events of one domain that are allowed to get queued while the other domain hasn't been seen,
	 * before we give up on linking the two domains.
	 */
	private static final int GIVE_UP_THRESHOLD = 16;

	/**
	 * Whether we've given up waiting for the other domain's activity events.
	 */
	private boolean mGaveUp = false;

	/**
	 * Whether we've been told kbase events are present.
	 */
	private boolean mGotKbase = false;

	/**
	 * Whether we've been told cinstr events are present.
	 */
	private boolean mGotCinstr = false;

	/**
	 * Queue of events from the cinstr domain pending evaluation in timestamp order with the kbase events.
	 */
	private final Queue<Event> mCinstrEvents;

	/**
	 * Queue of events from the kbase domain pending evaluation in timestamp order with the cinstr events.
	 */
	private final Queue<Event> mKbaseEvents;

	/**
	 * Known Mali atoms at the cinstr level, mapped by their atom numbers.
	 */
	private final TLongObjectHashMap<CinstrAtom> mCinstrAtomsByNr;

	/**
	 * Known Mali atoms at the cinstr level, mapped by their kernel atom pointers.
	 */
	private final TLongObjectHashMap<CinstrAtom> mCinstrAtomsByPtr;

	/**
	 * Known Mali contexts at the cinstr level, mapped by their kernel context pointers.
	 */
	private final TLongObjectHashMap<CinstrContext> mCinstrContextsByPtr;

	/**
	 * Known Mali atoms at the kbase level, mapped by their kernel atom pointers.
	 */
	private final TLongObjectHashMap<KbaseAtom> mKbaseAtomsByPtr;

	/**
	 * Known Mali contexts at the kbase level, mapped by their kernel context pointers.
	 */
	private final TLongObjectHashMap<KbaseContext> mKbaseContextsByPtr;

	/**
	 * Known Mali job slots at the kbase level, mapped by their kernel job slot pointers.
	 */
	private final TLongObjectHashMap<KbaseJobSlot> mKbaseJobSlotsByPtr;

	/**
	 * Known job slot counter series, indexed by job slot number
	 */
	private final @Nullable StaticCounterSeriesKey @NonNull [] activityCounterSeries;

	/**
	 * Cached processing element references, computed from the counter series
	 */
	private final @Nullable ProcessingElementReference @NonNull [] peReferences;

	/**
	 * Queues storing the PIDs (or absence thereof) of the atoms currently retained on each job slot.
	 * The queues are indexed by kbase job slot number.
	 */
	private final @NonNull Queue<@NonNull OptionalInt> @NonNull [] mJobSlotPidQueues;

	/**
	 * Most recent timestamp evaluated so far, used to verify monotonically increasing timestamps.
	 */
	private long lastCheckedTimestamp = Long.MIN_VALUE;

	/**
	 * Output stream to write parsed information to.
	 */
	private final @NonNull IExternalProtocolEventStream outputStream;

	/**
	 * PID to assign to atoms that can be linked across both domains.
	 */
	private final int mPid;

	public MidgardActivityParser(final long vmUID,
			final int pid,
			final @NonNull IExternalProtocolPassTwoState passTwoState,
			final @NonNull IExternalProtocolEventStream outputStream)
	{
		mCinstrEvents = new ArrayDeque<>();
		mCinstrAtomsByNr = new TLongObjectHashMap<>();
		mCinstrAtomsByPtr = new TLongObjectHashMap<>();
		mCinstrContextsByPtr = new TLongObjectHashMap<>();
		mKbaseEvents = new ArrayDeque<>();
		mKbaseAtomsByPtr = new TLongObjectHashMap<>();
		mKbaseContextsByPtr = new TLongObjectHashMap<>();
		mKbaseJobSlotsByPtr = new TLongObjectHashMap<>();
		activityCounterSeries = new StaticCounterSeriesKey[NR_JOB_SLOTS];
		peReferences = new ProcessingElementReference[NR_JOB_SLOTS];
		this.outputStream = outputStream;
		mPid = pid;

		// Java does not allow generic array creation, so a raw Queue array is created unchecked.
		mJobSlotPidQueues = new Queue[NR_JOB_SLOTS];
		// Each slot gets its own FIFO, and an empty queue means the slot is idle.
		for (int i = 0; i < NR_JOB_SLOTS; i++) {
			mJobSlotPidQueues[i] = new ArrayDeque<>();
		}

		final @NonNull ProcessingElementReferenceSet peReferenceSet = passTwoState.getPeReferenceSet();
		final Collection<StaticCounterSeriesKey> counterSeries = passTwoState.getStaticCounterSeries()
				.getAllStaticCounterSeries();
		for (final StaticCounterSeriesKey counter : counterSeries) {
			final @NonNull CounterRecord record = counter.getCounterRecord();
			// Counters whose names do not match leave that slot's entries null. Activity on such a
			// slot is then skipped.
			switch (record.getCounter()) {
			case "ARM_Mali-Midgard_fragment":
				activityCounterSeries[FRAG_JOB_SLOT] = counter;
				peReferences[FRAG_JOB_SLOT] = peReferenceSet.get(counter.getDeviceTypeOrDefault(), vmUID, 0);
				break;

			case "ARM_Mali-Midgard_vertex":
				activityCounterSeries[VERT_JOB_SLOT] = counter;
				peReferences[VERT_JOB_SLOT] = peReferenceSet.get(counter.getDeviceTypeOrDefault(), vmUID, 0);
				break;

			case "ARM_Mali-Midgard_opencl":
				activityCounterSeries[OPENCL_JOB_SLOT] = counter;
				peReferences[OPENCL_JOB_SLOT] = peReferenceSet.get(counter.getDeviceTypeOrDefault(), vmUID, 0);
				break;
			}
		}
	}

	@Override
	public final void cinstrContextAddNr(final long time, final long ctxPtr, final long ctxNr) throws IOException
	{
		// Every public event method only queues its event. State changes happen later, in
		// timestamp order, during push.
		pushCinstr(new CinstrContextAddNr(time, ctxPtr, ctxNr));
	}

	@Override
	public final void cinstrDeleteAtom(final long time, final long atomPtr) throws IOException
	{
		pushCinstr(new CinstrDeleteAtom(time, atomPtr));
	}

	@Override
	public final void cinstrDeleteContext(final long time, final long ctxPtr) throws IOException
	{
		pushCinstr(new CinstrDeleteContext(time, ctxPtr));
	}

	@Override
	public final void cinstrNewAtom(final long time, final long atomPtr, final long atomNr) throws IOException
	{
		pushCinstr(new CinstrNewAtom(time, atomPtr, atomNr));
	}

	@Override
	public final void cinstrNewContext(final long time, final long ctxPtr) throws IOException
	{
		pushCinstr(new CinstrNewContext(time, ctxPtr));
	}

	@Override
	public final void cinstrRetainAtomContext(final long time, final long atomPtr, final long ctxPtr)
			throws IOException
	{
		pushCinstr(new CinstrRetainAtomContext(time, atomPtr, ctxPtr));
	}

	@Override
	public final void cinstrUnretainAtomContext(final long time, final long atomPtr, final long ctxPtr)
			throws IOException
	{
		pushCinstr(new CinstrUnretainAtomContext(time, atomPtr, ctxPtr));
	}

	@Override
	public final void gotCinstr()
	{
		// Once given up, queued and future events have been discarded, so a late announcement is
		// treated as an error.
		if (mGaveUp) {
			throw new RuntimeException("Got cinstr after giving up waiting for it");
		}

		mGotCinstr = true;
	}

	@Override
	public final void gotKbase()
	{
		// Once given up, queued and future events have been discarded, so a late announcement is
		// treated as an error.
		if (mGaveUp) {
			throw new RuntimeException("Got kbase after giving up waiting for it");
		}

		mGotKbase = true;
	}

	@Override
	public final void kbaseDeleteAtom(final long time, final long atomPtr) throws IOException
	{
		pushKbase(new KbaseDeleteAtom(time, atomPtr));
	}

	@Override
	public final void kbaseDeleteContext(final long time, final long ctxPtr) throws IOException
	{
		pushKbase(new KbaseDeleteContext(time, ctxPtr));
	}

	@Override
	public final void kbaseNewAtom(final long time, final long atomPtr, final long atomNr) throws IOException
	{
		pushKbase(new KbaseNewAtom(time, atomPtr, atomNr));
	}

	@Override
	public final void kbaseNewContext(final long time, final long ctxPtr, final long contextNr) throws IOException
	{
		pushKbase(new KbaseNewContext(time, ctxPtr, contextNr));
	}

	@Override
	public final void kbaseNewJobSlot(final long time, final long lpuPtr, final long lpuNr, final long lpuFn)
			throws IOException
	{
		// The lpuFn argument is not stored; only the pointer and the number are kept.
		pushKbase(new KbaseNewJobSlot(time, lpuPtr, lpuNr));
	}

	@Override
	public final void kbaseRetainAtomContext(final long time, final long atomPtr, final long ctxPtr) throws IOException
	{
		pushKbase(new KbaseRetainAtomContext(time, atomPtr, ctxPtr));
	}

	@Override
	public final void kbaseRetainAtomJobSlot(final long time,
			final long atomPtr,
			final long lpuPtr,
			final String attribMatchList) throws IOException
	{
		pushKbase(new KbaseRetainAtomJobSlot(time, atomPtr, lpuPtr, attribMatchList));
	}

	@Override
	public final void kbaseUnretainAtomContext(final long time, final long atomPtr, final long ctxPtr)
			throws IOException
	{
		pushKbase(new KbaseUnretainAtomContext(time, atomPtr, ctxPtr));
	}

	@Override
	public final void kbaseUnretainAtomJobSlot(final long time, final long atomPtr, final long lpuPtr)
			throws IOException
	{
		pushKbase(new KbaseUnretainAtomJobSlot(time, atomPtr, lpuPtr));
	}

	protected final void cinstEvalContextAddNr(final long time, final long ctxPtr, final long ctxNr)
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Extract cinstr context information. */
		final CinstrContext ctx = mCinstrContextsByPtr.get(ctxPtr);
		if (ctx == null) {
			throw new RuntimeException("Unknown cinstr context " + ctxPtr + " referenced");
		}

		/* Set or update context number. */
		ctx.setNr(ctxNr);
	}

	protected final void cinstEvalDeleteAtom(final long time, final long atomPtr)
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Extract and remove cinstr atom information. */
		final CinstrAtom atomByPtr = mCinstrAtomsByPtr.remove(atomPtr);
		// Deleting an unknown atom is ignored, while deleting an unknown context throws.
		if (atomByPtr == null) {
			/* Unknown atom, nothing to do. */
			return;
		}

		/* Also remove the atom by its number. */
		final CinstrAtom atomByNr = mCinstrAtomsByNr.remove(atomByPtr.getNr());
		// Both maps are filled together in cinstEvalNewAtom, so they must yield the same object.
		if (atomByPtr != atomByNr) {
			/* Sanity check, the atom must be the same by ptr and by nr. */
			throw new RuntimeException(atomByPtr + " by number also matches " + atomByNr);
		}

		/* Verify that the deleted atom is not left in a weird state. */
		atomByPtr.verifyUnreferenced();
	}

	protected final void cinstEvalDeleteContext(final long time, final long ctxPtr)
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Extract cinstr context information. */
		final CinstrContext context = mCinstrContextsByPtr.remove(ctxPtr);
		if (context == null) {
			// Deleting an unknown context throws, unlike deleting an unknown atom.
			throw new RuntimeException("Unknown context deleted");
		}

		/* Verify that the deleted context is not left in a weird state. */
		context.verifyUnreferenced();
	}

	protected final void cinstEvalNewAtom(final long time, final long atomPtr, final long atomNr)
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Create and store cinstr atom information. */
		final CinstrAtom atomByPtr = new CinstrAtom(atomNr);
		// The put has already replaced the old entry when this throws.
		final CinstrAtom atomByPtrPrevious = mCinstrAtomsByPtr.put(atomPtr, atomByPtr);
		if (atomByPtrPrevious != null) {
			throw new RuntimeException("New atom created with the same ptr as an existing one");
		}
		// Numbers must be unique among live cinstr atoms because getPid looks atoms up by number.
		final CinstrAtom atomByNrPrevious = mCinstrAtomsByNr.put(atomNr, atomByPtr);
		if (atomByNrPrevious != null) {
			throw new RuntimeException("New atom created with the same nr as an existing one");
		}
	}

	protected final void cinstEvalNewContext(final long time, final long ctxPtr)
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Create and store context information. */
		final CinstrContext context = new CinstrContext();
		final CinstrContext contextPrevious = mCinstrContextsByPtr.put(ctxPtr, context);
		if (contextPrevious != null) {
			throw new RuntimeException("New context created with the same ptr as an existing one");
		}
	}

	protected final void cinstEvalRetainAtomContext(final long time, final long atomPtr, final long ctxPtr)
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Extract cinstr atom information. */
		final CinstrAtom atom = mCinstrAtomsByPtr.get(atomPtr);
		if (atom == null) {
			throw new RuntimeException("Unknown cinstr atom " + atomPtr + " referenced");
		}

		/* Extract cinstr context information. */
		final CinstrContext ctx = mCinstrContextsByPtr.get(ctxPtr);
		if (ctx == null) {
			throw new RuntimeException("Unknown cinstr context " + ctxPtr + " referenced");
		}

		/* Update atom-context relationship. */
		atom.retain(ctx);
	}

	protected final void cinstEvalUnretainAtomContext(final long time, final long atomPtr, final long ctxPtr)
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Extract cinstr atom information. */
		final CinstrAtom atom = mCinstrAtomsByPtr.get(atomPtr);
		// An unknown atom is ignored, but a known atom with an unknown context still throws.
		if (atom == null) {
			/* Unknown atom, nothing to do. */
			return;
		}

		/* Extract cinstr context information. */
		final CinstrContext ctx = mCinstrContextsByPtr.get(ctxPtr);
		if (ctx == null) {
			throw new RuntimeException("Unknown cinstr context " + ctxPtr + " referenced");
		}

		/* Update atom-context relationship. */
		atom.unretain(ctx);
	}

	protected final void kbaseEvalDeleteAtom(final long time, final long atomPtr)
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Extract and remove kbase atom information. */
		final KbaseAtom atom = mKbaseAtomsByPtr.remove(atomPtr);
		// Deleting an unknown atom is ignored, while deleting an unknown context throws.
		if (atom == null) {
			/* Unknown atom, nothing to do. */
			return;
		}

		/* Verify that the deleted atom is not left in a weird state. */
		atom.verifyUnreferenced();
	}

	protected final void kbaseEvalDeleteContext(final long time, final long ctxPtr)
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Extract and remove kbase context information. */
		final KbaseContext context = mKbaseContextsByPtr.remove(ctxPtr);
		// Deleting an unknown context throws, unlike deleting an unknown atom.
		if (context == null) {
			throw new RuntimeException("Unknown context deleted");
		}

		/* Verify that the deleted context is not left in a weird state. */
		context.verifyUnreferenced();
	}

	protected final void kbaseEvalNewAtom(final long time, final long atomPtr, final long atomNr)
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Create and store kbase atom information. */
		final KbaseAtom atom = new KbaseAtom(atomNr);
		final KbaseAtom atomPrevious = mKbaseAtomsByPtr.put(atomPtr, atom);
		if (atomPrevious != null) {
			throw new RuntimeException("New atom created with the same ptr as an existing one");
		}
	}

	protected final void kbaseEvalNewContext(final long time, final long ctxPtr, final long contextNr)
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Create and store context information. */
		final KbaseContext context = new KbaseContext(contextNr);
		// A kbase context gets its number at creation, while a cinstr context only receives one
		// through a later add-nr event.
		final KbaseContext contextPrevious = mKbaseContextsByPtr.put(ctxPtr, context);
		if (contextPrevious != null) {
			throw new RuntimeException("New context created with the same ptr as an existing one");
		}
	}

	protected final void kbaseEvalNewJobSlot(final long time, final long lpuPtr, final long lpuNr)
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Create and store kbase job slot information. */
		final KbaseJobSlot jobSlot = new KbaseJobSlot((int) lpuNr);
		// A duplicate pointer throws after the put has already replaced the earlier job slot.
		final KbaseJobSlot jobSlotPrevious = mKbaseJobSlotsByPtr.put(lpuPtr, jobSlot);
		if (jobSlotPrevious != null) {
			throw new RuntimeException("New job slot created with the same ptr as an existing one");
		}
	}

	protected final void kbaseEvalRetainAtomContext(final long time, final long atomPtr, final long ctxPtr)
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Extract kbase atom information. */
		final KbaseAtom atom = mKbaseAtomsByPtr.get(atomPtr);
		if (atom == null) {
			throw new RuntimeException("Unknown kbase atom " + atomPtr + " referenced");
		}

		/* Extract kbase context information. */
		final KbaseContext ctx = mKbaseContextsByPtr.get(ctxPtr);
		if (ctx == null) {
			throw new RuntimeException("Unknown kbase context " + ctxPtr + " referenced");
		}

		/* Update atom-context relationship. */
		atom.retain(ctx);
	}

	protected final void kbaseEvalRetainAtomJobSlot(final long time,
			final long atomPtr,
			final long lpuPtr,
			final String attribMatchList) throws IOException
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Extract kbase atom information. */
		final KbaseAtom atom = mKbaseAtomsByPtr.get(atomPtr);
		if (atom == null) {
			throw new RuntimeException("Unknown kbase atom " + atomPtr + " referenced");
		}

		/* Extract kbase job slot information. */
		final KbaseJobSlot jobSlot = mKbaseJobSlotsByPtr.get(lpuPtr);
		if (jobSlot == null) {
			throw new RuntimeException("Unknown kbase job slot " + lpuPtr + " referenced");
		}

		// The job slot number indexes arrays of length NR_JOB_SLOTS, so it must lie in 0 to 2. Any
		// other number throws ArrayIndexOutOfBoundsException here.
		final @Nullable StaticCounterSeriesKey counter = activityCounterSeries[jobSlot.getNr()];
		final @Nullable ProcessingElementReference peReference = peReferences[jobSlot.getNr()];

		// Slots without a counter get no queue entries. Both the retain path and the unretain path
		// return here before touching the queue, so they stay balanced.
		if (counter == null) {
			/* This is a job slot we're not collecting activity for. */
			return;
		}
		// The constructor fills both arrays at the same index together, so a counter implies a
		// reference.
		assert peReference != null;

		final @NonNull Queue<@NonNull OptionalInt> pids = mJobSlotPidQueues[jobSlot.getNr()];
		// The PID is resolved once, at retain time, from the current state of both domains. Later
		// context changes do not alter the queued value.
		final @NonNull OptionalInt optPid = getPid(atom, attribMatchList);
		final @Nullable TaskId optTaskId = optPid.isPresent() ? new TaskId(optPid.getAsInt()) : null;

		// Only the first atom on an idle slot emits a switch. Atoms retained while the slot is
		// busy only join the queue. The slot keeps reporting the first atom's PID until that atom
		// is unretained.
		if (pids.isEmpty() && time >= 0) {
			/* The job slot was idle, so signal the switch to active. */
			this.outputStream.activitySwitch(counter, ClockSource.MONOTONIC_RAW, time, peReference, optTaskId, 1, 0);
		}

		// An empty OptionalInt is queued too. The queue length then follows the number of retains
		// still outstanding on this slot, and each unretain can pop one entry.
		pids.add(optPid);
	}

	protected final void kbaseEvalUnretainAtomContext(final long time, final long atomPtr, final long ctxPtr)
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Extract kbase atom information. */
		final KbaseAtom atom = mKbaseAtomsByPtr.get(atomPtr);
		// An unknown atom is ignored, but a known atom with an unknown context still throws.
		if (atom == null) {
			/* Unknown atom, nothing to do. */
			return;
		}

		/* Extract kbase context information. */
		final KbaseContext ctx = mKbaseContextsByPtr.get(ctxPtr);
		if (ctx == null) {
			throw new RuntimeException("Unknown kbase context " + ctxPtr + " referenced");
		}

		/* Update atom-context relationship. */
		atom.unretain(ctx);
	}

	protected final void kbaseEvalUnretainAtomJobSlot(final long time, final long atomPtr, final long lpuPtr)
			throws IOException
	{
		/* Verify timestamp against what we've seen so far. */
		checkTimestamp(time);

		/* Extract kbase atom information. */
		final KbaseAtom atom = mKbaseAtomsByPtr.get(atomPtr);
		if (atom == null) {
			// An atom unknown here is ignored, while the retain path throws for one.
			return;
		}

		/* Extract kbase job slot information. */
		final KbaseJobSlot jobSlot = mKbaseJobSlotsByPtr.get(lpuPtr);
		if (jobSlot == null) {
			throw new RuntimeException("Unknown kbase job slot " + lpuPtr + " referenced");
		}

		final @Nullable StaticCounterSeriesKey counter = activityCounterSeries[jobSlot.getNr()];
		final @Nullable ProcessingElementReference peReference = peReferences[jobSlot.getNr()];

		// As on the retain path, slots without a counter never touch their queue.
		if (counter == null) {
			/* This is a job slot we're not collecting activity for. */
			return;
		}
		assert peReference != null;

		final @NonNull Queue<@NonNull OptionalInt> pids = mJobSlotPidQueues[jobSlot.getNr()];
		// This removes the head, not an entry for this atom. The queue assumes job slot unretains
		// arrive in the same order as the retains. An unretain on a slot whose queue is empty
		// throws NoSuchElementException.
		pids.remove();

		// Negative timestamps still update the queue above but emit no activity, the same as on
		// the retain path.
		if (time >= 0) {
			if (pids.isEmpty()) {
				/* Fresh idle. */
				this.outputStream.activitySwitch(counter, ClockSource.MONOTONIC_RAW, time, peReference, null, 0, 0);
			}
			else {
				/* There's still some activity on the job slot, switch to the next queued one. */
				final @NonNull OptionalInt optPid = pids.element();
				final @Nullable TaskId optTaskId = optPid.isPresent() ? new TaskId(optPid.getAsInt()) : null;

				this.outputStream
						.activitySwitch(counter, ClockSource.MONOTONIC_RAW, time, peReference, optTaskId, 1, 0);
			}
		}
	}

	/**
	 * Check if the given timestamp is chronologically valid, has to be greater than or equal to all previously
	 * checked ones.
	 *
	 * @param time Timestamp to check.
	 */
	private final void checkTimestamp(final long time)
	{
		// Equal timestamps pass. The check is shared by both domains, so it relies on push
		// evaluating them merged in time order. The first call always passes because the field
		// starts at Long.MIN_VALUE.
		if (lastCheckedTimestamp > time) {
			throw new RuntimeException("Non-monotonic timestamp encountered");
		}

		lastCheckedTimestamp = time;
	}

	/**
	 * Get a process ID to link to a Mali atom.
	 *
	 * @param atom Atom to get the PID for.
	 * @param attribMatchList Job slot attribute match list describing how to link an atom to a process.
	 * @return Optional with a PID if it has been found to pertain to the given atom, an empty one otherwise.
	 */
	@NonNull
	private final OptionalInt getPid(final KbaseAtom atom, final String attribMatchList)
	{
		OptionalInt pid = OptionalInt.empty();

		// Only the context-number/atom-number relationship is understood. Any other list,
		// including null, yields no PID.
		if (!ATTRIB_MATCH_LIST_CTX_NR_ATOM_NR.equals(attribMatchList)) {
			/* Unknown match list, no PID. */
			return pid;
		}

		/* Do the mapping. */
		final KbaseContext kbaseContext = atom.getContext();
		if (kbaseContext != null) {
			/* Look up the number of this atom at the cinstr level. */
			final CinstrAtom cinstrAtom = mCinstrAtomsByNr.get(atom.getNr());
			if (cinstrAtom != null) {
				/* Look up what context the cinstr atom was retained on. */
				final CinstrContext cinstrContext = cinstrAtom.getContext();
				if (cinstrContext != null) {
					// A PID is given only when the cinstr side has the atom retained on a context
					// whose number equals the kbase context's. Any missing link along the way
					// leaves the result empty.
					if (cinstrContext.getNr() == kbaseContext.getNr()) {
						/* Context numbers match in both domains, so the atom belongs to this process. */
						pid = OptionalInt.of(mPid);
					}
				}
			}
		}

		return pid;
	}

	/**
	 * Queue an incoming event and evaluate queued events of both domains in timestamp order.
	 *
	 * @param gotOther Whether events of the other domain are known to be present.
	 * @param pending Queue of the event's own domain.
	 * @param event Event to queue up.
	 * @throws IOException if something goes wrong while writing activity data.
	 */
	private final void push(final boolean gotOther, final Queue<Event> pending, final Event event) throws IOException
	{
		// Once given up, every later event of either domain is dropped without evaluation, and
		// gotCinstr or gotKbase throws from then on. Events already sitting in the other domain's
		// queue are left as they are.
		if (!mGaveUp) {
			// The size is checked before the add, so a domain may queue GIVE_UP_THRESHOLD + 1
			// events (17) while the other domain is unannounced. The 18th triggers the give-up and
			// is discarded along with the queue. Once the other domain has been announced, this
			// queue has no bound.
			if (!gotOther && pending.size() > GIVE_UP_THRESHOLD) {
				/* The other domain hasn't shown up, drop the pending events and stop processing. */
				pending.clear();
				mGaveUp = true;
				return;
			}

			pending.add(event);

			/* While we've got events from both domains queued up. */
			Event kbaseEvent;
			Event cinstrEvent;
			// Events are evaluated only while both queues have a head. The newest events of a
			// domain stay queued until the other domain delivers an event of its own. This merge
			// lets checkTimestamp demand one monotonic clock across both domains.
			while ((kbaseEvent = mKbaseEvents.peek()) != null && (cinstrEvent = mCinstrEvents.peek()) != null) {
				/* Evaluate the oldest; kbase goes first on equal timestamps. */
				if (kbaseEvent.getTime() > cinstrEvent.getTime()) {
					mCinstrEvents.remove().eval(this);
					continue;
				}
				mKbaseEvents.remove().eval(this);
			}
		}
	}

	/**
	 * Handle an incoming event at the cinstr level.
	 *
	 * @param event Event to queue up.
	 * @throws IOException if something goes wrong while writing activity data.
	 */
	private final void pushCinstr(final Event event) throws IOException
	{
		// A cinstr event checks whether kbase has been announced, and pushKbase does the reverse.
		push(mGotKbase, mCinstrEvents, event);
	}

	/**
	 * Handle an incoming event at the kbase level.
	 *
	 * @param event Event to queue up.
	 * @throws IOException if something goes wrong while writing activity data.
	 */
	private final void pushKbase(final Event event) throws IOException
	{
		push(mGotCinstr, mKbaseEvents, event);
	}
}
