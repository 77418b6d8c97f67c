/*
 * Reads and writes a report's call path tree as a flat XML list of links, each naming its parent
 * by id. The constructor reads the event titles and data point counts, then the links in file
 * order. For each UID link it records a UniqueThread whose VM id comes from the nearest VM link
 * above. loadInto later turns the stored links into call path objects with counter views and
 * relies on parents coming first. Writer produces the file in that same order.
 */
package com.belbelio.streamline.report.model.icounters.io.legacyimpl;

import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.report.model.CallPathNodeType;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctions;
import com.belbelio.streamline.report.model.icounters.callpathsandfunctions.CallPath;
import com.belbelio.streamline.report.model.icounters.callpathsandfunctions.CallPathAndFunctionCounterViews;
import com.belbelio.streamline.report.model.icounters.callpathsandfunctions.InstructionCounterCallPaths;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.streamline.report.model.uids.UniqueThread;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The call path tree of a report and its counters, <code>icounter/callpaths.xml</code>:
 *
 * <pre>
 * &lt;callpaths&gt;
 *   &lt;counter title="Samples" data_points="1"/&gt;       event ids 0, 1, ... in order
 *   &lt;vm id="0" vm_uid="1" name="host"/&gt;               a VMUID link, a root (name optional)
 *   &lt;uid id="1" parent="0" uid="42" name="app"/&gt;      a UID link: process or thread (parent optional)
 *   &lt;function id="2" parent="1" function="7"/&gt;        a FUNCTION link: index in functions.xml
 * &lt;/callpaths&gt;
 * </pre>
 *
 * A link comes after its parent; ids are distinct and not negative. The counts of event e, data
 * point d are in {@link #dataPointDirectory(File, int, int)}. {@link Writer} writes the file, the
 * constructor reads it.
 */
public final class CallPathsFile implements IUniqueIds {
	/** The file, relative to the report directory */
	public static final String STATIC_FILENAME = "icounter/callpaths.xml";

	/**
	 * value holds the vm_uid of a VMUID link, the uid of a UID link, or the function index of a
	 * FUNCTION link; name is always null for FUNCTION links.
	 */
	private record Link(@NonNull CallPathNodeType type, int id, int parent, long value, @Nullable String name) {
	}

	/**
	 * counterTitles and dataPoints run in parallel: position e holds event e's title and data
	 * point count, in the order the counter tags appear.
	 */
	private final @NonNull List<@NonNull String> counterTitles = new ArrayList<>();
	private final @NonNull List<@NonNull Integer> dataPoints = new ArrayList<>();
	/**
	 * Links in file order; build depends on this order to meet each parent before its children.
	 */
	private final @NonNull List<@NonNull Link> links = new ArrayList<>();
	/**
	 * Keyed by uid; a later UID link with the same uid replaces the earlier thread.
	 */
	private final @NonNull TIntObjectMap<UniqueThread> threads = new TIntObjectHashMap<>();

	/** Reads <code>icounter/callpaths.xml</code>. */
	public CallPathsFile(@NonNull File reportDir) throws IOException {
		// Links read so far, by id. It is used only to find the VM above a UID link during reading
		// and is not kept after the constructor.
		final TIntObjectMap<Link> byId = new TIntObjectHashMap<>();
		try (XMLParser in = XMLParser.create(new File(reportDir, STATIC_FILENAME))) {
			String tag;
			while ((tag = in.nextTag()) != null) {
				final int id = in.getIntegerAttribute("id");
				// A missing parent is read as -1. Writer.link writes no parent attribute for a
				// negative parent, so roots come back as -1.
				final int parent = in.getIntegerAttribute("parent", -1);
				final String name = in.getAttribute("name");
				Link link = null;
				switch (tag) {
				case "counter":
					counterTitles.add(in.getAttribute("title", ""));
					dataPoints.add(in.getIntegerAttribute("data_points"));
					break;
				case "vm":
					link = new Link(CallPathNodeType.VMUID, id, parent, in.getLongAttribute("vm_uid"), name);
					break;
				case "uid":
					link = new Link(CallPathNodeType.UID, id, parent, in.getIntegerAttribute("uid"), name);
					// The thread is made while its parent chain is in byId; because parents come
					// first, the VM link above is already present.
					threads.put((int) link.value, new UniqueThread((int) link.value, vmUID(byId, parent), name));
					break;
				case "function":
					link = new Link(CallPathNodeType.FUNCTION, id, parent, in.getIntegerAttribute("function"), null);
					break;
				// Other tags are skipped; counter tags also add no link.
				default:
					break;
				}
				if (link != null) {
					links.add(link);
					byId.put(id, link);
				}
			}
		}
	}

	/** @return the unique id of the VM link at or above {@code id}, or 0 */
	private static long vmUID(@NonNull TIntObjectMap<Link> byId, int id) {
		// Walks up through the parents. It stops at the first VM link, or gives 0 when an id such
		// as a root's -1 is not in the map.
		for (Link link = byId.get(id); link != null; link = byId.get(link.parent)) {
			if (link.type == CallPathNodeType.VMUID) {
				return link.value;
			}
		}
		return 0;
	}

	/** @return the directory of the counts of one event and data point */
	public static @NonNull File dataPointDirectory(@NonNull File reportDir, int eventId, int dataPointIndex) {
		// Event 2, data point 0 gives reportDir/icounter/counters/2/0.
		return new File(reportDir, "icounter/counters/" + eventId + "/" + dataPointIndex);
	}

	/** @return the counter titles, by event id */
	public @NonNull List<@NonNull String> getCounterTitles() {
		return counterTitles;
	}

	/** @return the number of data points of each event */
	public int @NonNull [] getNumberOfDataPointIndexesByEventId() {
		// Builds a new array on each call; index e holds the data point count of event e.
		return dataPoints.stream().mapToInt(Integer::intValue).toArray();
	}

	@Override
	public @Nullable UniqueThread getUniqueThread(int uid) {
		return threads.get(uid);
	}

	/**
	 * Builds the links into the call paths, with counters (still 0) for every event and data point.
	 *
	 * @return the counters of the call paths and functions
	 */
	public @NonNull CallPathAndFunctionCounterViews loadInto(@NonNull InstructionCounterCallPaths callPaths,
			@NonNull IInstructionCounterFunctions functions) throws IOException, InterruptedException {
		// callPaths.load is given a builder that runs build with the unique ids and the consumer
		// that load supplies.
		return callPaths.load((uniqueIds, consumer) -> build(callPaths, functions, uniqueIds, consumer));
	}

	private @NonNull CallPathAndFunctionCounterViews build(@NonNull InstructionCounterCallPaths callPaths,
			@NonNull IInstructionCounterFunctions functions, @NonNull IUniqueIds uniqueIds,
			@NonNull Consumer<@NonNull CallPath> consumer) {
		// The views get the link ids in file order, the functions and the data point counts per
		// event. Counters for every event and data point therefore exist before any call path is
		// made.
		final CallPathAndFunctionCounterViews views = new CallPathAndFunctionCounterViews(
				links.stream().mapToInt(Link::id).toArray(), functions, getNumberOfDataPointIndexesByEventId());
		final CallPath.CallPathFactory factory = new CallPath.CallPathFactory(callPaths);
		final TIntObjectMap<CallPath> made = new TIntObjectHashMap<>();
		// made maps link ids to the call paths built so far. A root's parent -1 is not in it, so
		// the root gets null as its parent.
		for (Link link : links) {
			final CallPath parent = made.get(link.parent);
			final CallPath callPath = switch (link.type) {
			case VMUID -> factory.createForVmUID(link.id, parent, link.value, link.name, views);
			// The thread comes from the uniqueIds that load passes in, not from this file's own
			// map.
			case UID -> factory.createForUID(link.id, parent, (int) link.value, link.name, views,
					uniqueIds.getUniqueThread((int) link.value));
			case FUNCTION -> factory.createForFunction(link.id, parent, views.forFunction(functions.get((int) link.value)),
					views);
			};
			made.put(link.id, callPath);
			// The consumer receives each call path once, parents before children.
			consumer.accept(callPath);
		}
		return views;
	}

	/**
	 * Writes <code>icounter/callpaths.xml</code>: the counters first, then the links, parents first.
	 */
	public static final class Writer implements Closeable {
		private final @NonNull XMLGenerator xml;

		public Writer(@NonNull File reportDir) throws IOException {
			final File file = new File(reportDir, STATIC_FILENAME);
			// Makes the icounter directory first so the file can be created inside it.
			file.getParentFile().mkdirs();
			xml = XMLGenerator.create(file);
			xml.startDocument();
			xml.startTag("callpaths");
		}

		/** Adds the next event; its id is the number of events added before it. */
		public void counter(@NonNull String title, int dataPoints) throws IOException {
			// Event ids are implied by order, so counters must be written in event id order.
			xml.startEmptyTag("counter");
			xml.addAttribute("title", title);
			xml.addAttribute("data_points", dataPoints);
		}

		/** Adds a UID link (a process or thread); parent -1 for none. */
		public void uid(int id, int parent, int uid, @Nullable String name) throws IOException {
			link("uid", id, parent);
			xml.addAttribute("uid", uid);
			xml.addAttribute("name", name);
		}

		/** Adds a FUNCTION link to the function of this index in functions.xml. */
		public void function(int id, int parent, int function) throws IOException {
			link("function", id, parent);
			xml.addAttribute("function", function);
		}

		private void link(@NonNull String tag, int id, int parent) throws IOException {
			xml.startEmptyTag(tag);
			xml.addAttribute("id", id);
			// A negative parent writes no attribute, and the reader turns that back into -1.
			if (parent >= 0) {
				xml.addAttribute("parent", parent);
			}
		}

		@Override
		public void close() throws IOException {
			// try-with-resources closes the generator even if ending the tag or the document
			// throws.
			try (XMLGenerator out = xml) {
				out.endTag();
				out.endDocument();
			}
		}
	}
}
