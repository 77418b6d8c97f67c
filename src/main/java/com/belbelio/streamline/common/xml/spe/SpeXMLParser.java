/*
 * Reads and writes the SPE parts of the XML. parseSpeEventsXML turns one definition element into a
 * SpeTargetDescription, reading its event, counter and data-source children through the private
 * element parsers. parseSpeConfigXml turns a session element into a SpeFilterConfiguration,
 * matching its event-filter bits against the target named by its id. saveConfiguration writes that
 * configuration back as attributes in the form parseSpeConfigXml reads. Every step shares one map
 * from id to SpeTargetDescription, which holds the definitions parsed so far. validate runs once
 * that map is complete and removes entries whose parent is missing or whose events repeat the
 * parent's.
 */
package com.belbelio.streamline.common.xml.spe;

import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.common.xml.spe.AbstractSpeEventProperties.ValidOpType;
import com.belbelio.streamline.common.xml.spe.SpeCounterProperties.Type;
import com.belbelio.streamline.common.xml.spe.SpeFilterConfiguration.OpType;
import com.belbelio.streamline.common.xml.spe.SpePacketEventProperties.ShowByDefault;
import com.belbelio.util.Objects;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.Throwing;
import com.belbelio.utils.text.BasicNumberUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Class to parse the spe related sections of the config and the spe definition xml's
 *
 */
public class SpeXMLParser {

	/**
	 * Each array is a {test, mask} pair, with index 0 holding the test and index 1 the mask.
	 * parseOperationTypeSubclass returns these arrays themselves, so every ValidOpType built from
	 * a named sub-class gets the same instance. This pair, with test and mask both 0, is what an
	 * absent sub-class maps to.
	 */
	public static final byte @NonNull [] VALID_OP_SUBCLASS_MASK_ANY = new byte[] { 0x0, (byte) 0x00 };
	public static final byte @NonNull [] VALID_OP_SUBCLASS_MASK_BRANCH_CONDITIONAL = new byte[] { 0x01, (byte) 0x01 };
	public static final byte @NonNull [] VALID_OP_SUBCLASS_MASK_BRANCH_INDIRECT = new byte[] { 0x02, (byte) 0xFE };
	public static final byte @NonNull [] VALID_OP_SUBCLASS_MASK_LS_EXT = new byte[] { 0x02, (byte) 0xE2 };
	public static final byte @NonNull [] VALID_OP_SUBCLASS_MASK_LS_FP_SIMD = new byte[] { 0x04, (byte) 0xFE };
	public static final byte @NonNull [] VALID_OP_SUBCLASS_MASK_LS_GP = new byte[] { 0x0, (byte) 0xFE };
	public static final byte @NonNull [] VALID_OP_SUBCLASS_MASK_LS_XFORMED_SYSREG = new byte[] { 0x30, (byte) 0xFE };
	public static final byte @NonNull [] VALID_OP_SUBCLASS_MASK_LS_UNSPECIFIED_REG = new byte[] { 0x10, (byte) 0xFE };
	public static final byte @NonNull [] VALID_OP_SUBCLASS_MASK_LS_SVE = new byte[] { 0x08, 0x0A };
	public static final byte @NonNull [] VALID_OP_SUBCLASS_MASK_LS_LOAD = new byte[] { 0x00, (byte) 0x01 };
	public static final byte @NonNull [] VALID_OP_SUBCLASS_MASK_LS_STORE = new byte[] { 0x01, (byte) 0x01 };
	public static final byte @NonNull [] VALID_OP_SUBCLASS_MASK_OTHER_CONDITIONAL = new byte[] { 0x01, (byte) 0xFF };
	public static final byte @NonNull [] VALID_OP_SUBCLASS_MASK_OTHER_SVE = new byte[] { 0x08, (byte) 0x89 };

	/**
	 * Sentinel from extractBitAttribute for an absent bit attribute; it lies outside the accepted
	 * 0..63 range, so it cannot match a real bit.
	 */
	private static final int INVALID_BIT = -1;

	/**
	 * Parses the XML file data and creates {@link SpeFilterConfiguration}
	 *
	 * @param in The input {@link XMLParser}
	 * @param speTargetDescriptionMap  The {@link Map} of maps that lists all the available SPE targets or configurations
	 * @param errorHandler Error handler to recieve any exceptions during parsing
	 * @return SpeFilterConfiguration Parsed list of spe filters
	 * @throws SpeParsingException Thrown on an unrecoverable error during parsing, outcome is undefined
	 */
	public static @NonNull SpeFilterConfiguration parseSpeConfigXml(@NonNull XMLParser in,
			@NonNull Map<@NonNull String, @NonNull SpeTargetDescription> speTargetDescriptionMap,
			@NonNull Consumer<@NonNull Throwable> errorHandler) throws SpeParsingException {
		// Stays 0 when event-filter is absent or fails to parse, so the loop below then adds no
		// events.
		long event = 0;
		// The id must name a target already in the map. An unknown id is unrecoverable and throws,
		// where most bad attributes below only go to errorHandler.
		@NonNull String id = in.getAttribute("id", "");
		SpeTargetDescription speTargetDescription = speTargetDescriptionMap.get(id);
		if (speTargetDescription == null) {
			throw new SpeParsingException("SPE event could not be added as no confiuration found for : " + id);
		}
		@NonNull
		SpeFilterConfiguration speFilterConfiguration = new SpeFilterConfiguration(speTargetDescription);
		String event_str = in.getAttribute("event-filter", "");
		if(event_str != null && !event_str.isEmpty())
		{
			try {
				// Reads the mask that saveConfiguration writes with Long.toUnsignedString, so a
				// set bit 63 does not turn into a sign problem.
				event = BasicNumberUtils.decodeUnsignedLong(event_str);
			} catch (NumberFormatException exception) {
				errorHandler.accept(new Exception("Exception while parsing event in spe " + id, exception));
				event = 0; // reset event
			}
		}

		@NonNull
		Set<@NonNull SpeFilterEventProperties> allSpeEvents = speTargetDescription.getAllValidSpeFilterEvents();
		// Trace for event = 5 (binary 101): i=0 gives 5, low bit set, add the event at bit 0; i=1
		// gives 2, skip; i=2 gives 1, add bit 2; i=3 gives 0, stop. The unsigned shift (>>>) keeps
		// a set bit 63 from sign-extending, so the loop always ends.
		for (int i = 0; i < Long.SIZE; ++i) {
			// progressive right shift before test; same as 1 << i
			int position = i;
			final long lcl_event = event >>> i;
			if (lcl_event == 0) {
				break;
			} else if ((lcl_event & 0x01) == 0x01) {
				@NonNull
				Stream<@NonNull SpeFilterEventProperties> eventMatched = allSpeEvents.stream()
						.filter(e -> e.getBitPosition() == position);
				@NonNull
				Optional<@NonNull SpeFilterEventProperties> findFirst = eventMatched.findFirst();
				// A bit with no matching event in the target, including inherited events returned
				// by getAllValidSpeFilterEvents, is dropped without error. If several events share
				// a bit, only the first in the set's iteration order is added.
				if(findFirst.isPresent()) {
					speFilterConfiguration.addEvent(findFirst.get());
				}
			}
		}
		@NonNull
		Set<@NonNull OpType> optypes = new HashSet<>();
		// Each flag that is set adds its op type. The whole set is handed to the configuration at
		// the end, after the other attributes.
		if (in.isAttributeSet("load-filter", false)) {
			optypes.add(OpType.Load);
		}
		if (in.isAttributeSet("store-filter", false)) {
			optypes.add(OpType.Store);
		}
		
		if (in.isAttributeSet("branch-filter", false)) {
			optypes.add(OpType.Branch);
		}

		// A min-latency that does not parse is reported and falls back to 0, and that 0 is still
		// passed to setMinLatency. If the setter rejects the value, the exception is reported too
		// and parsing goes on.
		if(in.hasAttribute("min-latency")) {
			int min_latency = 0;
			String attribute = in.getAttribute("min-latency","");
			try {
				min_latency = Integer.parseInt(attribute);
			}catch (NumberFormatException exception) {
				errorHandler.accept(new Exception("Minimum latency is not integer in the xml for spe " + id, exception));
			}
			try {
				speFilterConfiguration.setMinLatency(min_latency);
			} catch (IllegalArgumentException exception) {
				errorHandler.accept(exception);
			}
		}

		// Only ever switched on here. When the attribute is absent, the configuration keeps
		// whatever value it was created with.
		if (in.isAttributeSet("inverse-event-filter", false)) {
			speFilterConfiguration.setIsInvertEventFilter(true);
		}

		speFilterConfiguration.setOpType(optypes);

		return speFilterConfiguration;
	}

	/**
	 * Parses the XML file data and creates {@link SpeTargetDescription}
	 *
	 * @param in The {@link XMLParser} for a spe event definition
	 * @param speTargetDescriptionMap  The {@link Map} of maps that lists all the available SPE targets or configurations parsed till now
	 * @param validSpesPredicate A {@link Predicate} that returns {@code true} if a given {@link String}
	 * should be valid
	 * @return SpeTargetDescription Parsed spe event definition
	 * @throws SpeParsingException on any error while parsing the file
	 * @throws IOException on any IOE while parsing the file
	 */
	public static @NonNull SpeTargetDescription parseSpeEventsXML(@NonNull XMLParser in,
			@NonNull Map<@NonNull String, @NonNull SpeTargetDescription> speTargetDescriptionMap,
			Predicate<@NonNull String> validSpesPredicate)
			throws SpeParsingException, IOException {
		// Values are trimmed first, so a name or id made only of whitespace counts as missing.
		@NonNull String name = in.getAttribute("name", "").trim();
		if (name.isEmpty()) {
			throw new SpeParsingException("Spe name is a mandatory field, is not present or empty in the xml");
		}
		@NonNull String id = in.getAttribute("id", "").trim();
		if (id.isEmpty()) {
			throw new SpeParsingException("Spe id is a mandatory field, is not present in the xml");
		}
		// Rejects a repeated id. This method never inserts into the map; the map is only read here
		// and passed to the SpeTargetDescription constructor.
		if (speTargetDescriptionMap.containsKey(id)) {
			throw new SpeParsingException("Spe id is already added ," + id);
		}

		// A missing extends attribute gives "", which becomes a null parent id when the target is
		// built.
		@NonNull String parentId = in.getAttribute("extends", "").trim();

		// Catches a target that extends itself directly. Longer cycles are found by walking the
		// parent chain below.
		if (parentId.equals(id)) {
			throw new SpeParsingException("Exception while parsing : due to cyclic reference");
		}
		@NonNull String speVersionString = in.getAttribute("version", "").trim();

		// Check for cyclic refernce
		@Nullable SpeTargetDescription speTargetDescription = speTargetDescriptionMap.get(parentId);
		// Example: the map holds B extends A and A extends C, and this element is C extends B. The
		// walk visits B (parent A, not C), then A (parent C equals id), so it reports a cycle. A
		// parent that is not yet in the map ends the walk as not cyclic.
		AtomicBoolean isCyclic = new AtomicBoolean(false);
		if (speTargetDescription != null && checkCyclicRefOfId(speTargetDescription, id, speTargetDescriptionMap,
				isCyclic).get()) {
			throw new SpeParsingException("Exception while parsing : due to cyclic reference");
		}

		@NonNull
		Set<@NonNull SpeFilterEventProperties> speFltEvents = new HashSet<>();
		@NonNull
		Set<@NonNull SpePacketEventProperties> spePktEvents = new HashSet<>();
		@NonNull
		Set<@NonNull SpeCounterProperties> speCounterProperties = new HashSet<>();
		@NonNull
		Set<@NonNull SpeDataSourceProperties> speDataSourceProperties = new HashSet<>();
		String tag;
		// Walks the child elements of the current element using the marker taken before the loop.
		// Any child other than event, counter or data-source is skipped whole.
		final String marker = in.getMarker();
		while ((tag = in.nextTag(marker)) != null) {
			if (tag.equals("event")) {
				parseEventElement(in, name, speFltEvents, spePktEvents);
			} else if (tag.equals("counter")) {
				parseCounterElement(in, name, speCounterProperties);
			} else if (tag.equals("data-source")) {
				parseDataSourceElement(in, name, speDataSourceProperties);
			} else {
				in.skip();
			}
		}

		// A null predicate marks every target to be added.
		boolean tobeAdded = validSpesPredicate == null ? true : validSpesPredicate.test(id);
		// An empty parent id and an empty version are both passed on as null.
		SpeTargetDescription speTarget = new SpeTargetDescription(id, name, parentId.isEmpty() ? null : parentId,
				spePktEvents, speFltEvents, speCounterProperties, speDataSourceProperties, speTargetDescriptionMap,
				tobeAdded, speVersionString.isEmpty() ? null : new SpeVersion(speVersionString));

		return speTarget;
	}

	/**
	 * Stores the spe info into session xml
	 *
	 * @param xml {@link XMLGenerator}
	 * @param spe spe session to be stored in the session.xml
	 * @throws IOException on any Exception parsing the file
	 */
	public static void saveConfiguration(@NonNull XMLGenerator xml, @NonNull SpeFilterConfiguration spe)
			throws IOException {

		// All values go out as attributes of a single empty spe element, matching what
		// parseSpeConfigXml reads.
		xml.startEmptyTag("spe");
		xml.addAttribute("id", spe.getId());

		if (!spe.getEvents().isEmpty()) {
			// ORs one bit per event. For example, events at bits 0 and 2 give 5, written as "5".
			// Positions must lie in 0..63, which extractBitAttribute enforces when definitions are
			// parsed; the assert only runs when assertions are enabled.
			long eventFilter = 0;
			for (SpeFilterEventProperties event : spe.getEvents()) {
				int bitPosition = event.getBitPosition();
				assert bitPosition >= 0 && bitPosition <= 63;
				eventFilter |= 1L << bitPosition;
			}
			if (eventFilter != 0L)
				xml.addAttribute("event-filter", Long.toUnsignedString(eventFilter));
			// The inverse flag is written (true or false) only when there are events and the
			// target supports v1.2. On load it is read whenever it is present.
			if(spe.getSupportsSpev1p2()) {
				xml.addAttributeBool("inverse-event-filter",spe.getIsInvertEventFilter());
			}
		}
		
		// addOpType can throw IOException, which a java.util Consumer cannot, so the throwing
		// forEach helper is used here instead.
		Throwing.forEach(spe.getOpType().stream(), (opType) -> addOpType(xml, opType));
			
		// Always written, even when it is 0.
		xml.addAttribute("min-latency",spe.getMinLatency());
	}

	/**
	 * Method to  validate the spe  map data on imports
	 *
	 * @param speTargetDescriptionMap {@link Map} of map containing spes read from all the spe xmls
	 * @param errorHandler {@link Consumer} with Throwable Error handler to recieve any exception on the errors while parsing
	 * @throws SpeParsingException Exception thrown while removing the extended spe if its extended one is not available
	 */
	public static void validate(@NonNull Map<@NonNull String, @NonNull SpeTargetDescription> speTargetDescriptionMap,
			@NonNull Consumer<@NonNull Throwable> errorHandler) throws SpeParsingException {
		// Missing parents are removed first. If that throws, validate stops before the duplicate
		// check runs. The duplicate check also calls removeSpeIfExtendsNotPresent again after each
		// round of removals, because removing a target can leave its children without a parent.
		removeSpeIfExtendsNotPresent(speTargetDescriptionMap);
		removeSpeIfDuplicateSpeEventsAdded(speTargetDescriptionMap, errorHandler);
	}

	/**
	 * Add op type filters into the session
	 *
	 * @param xml {@link XMLGenerator} used to store the type of spe operations
	 * @param opType load-filter/store-filter/branch-filter
	 * @throws IOException on any error while parsing
	 */
	private static void addOpType(@NonNull XMLGenerator xml, OpType opType) throws IOException {
		// Writes nothing for any op type other than the three shown.
		switch (opType) {
		case Load:
			xml.addAttributeBool("load-filter", true);
			break;
		case Store:
			xml.addAttributeBool("store-filter", true);
			break;
		case Branch:
			xml.addAttributeBool("branch-filter", true);
			break;
		default:
			break;
		}
	}

	/**
	 * @param speTargetDescription
	 * @param id
	 * @param speTargetDescriptionMap
	 * @return true if cyclic refernce
	 */
	private static AtomicBoolean checkCyclicRefOfId(@NonNull SpeTargetDescription speTargetDescription,
			@NonNull String id,
			@NonNull Map<@NonNull String, @NonNull SpeTargetDescription> speTargetDescriptionMap,
			@NonNull AtomicBoolean isCyclic) {
		// Recursive walk up the extends chain. The same isCyclic instance is set at the step where
		// the walk ends and returned through every level. The walk stops when it reaches id, or
		// when it reaches a parent id that has no entry in the map.
		@Nullable
		String parentId = speTargetDescription.getParentId();

		// A cycle exists if this node is id or names id as its parent.
		if (id.equals(parentId) || speTargetDescription.getId().equals(id)) {
			isCyclic.set(true);
		} else {
			SpeTargetDescription parentTarget = speTargetDescriptionMap.get(parentId);
			if (parentTarget == null) {
				isCyclic.set(false);
			} else {
				checkCyclicRefOfId(parentTarget, id, speTargetDescriptionMap, isCyclic);
			}
		}
		return isCyclic;
	}

	/**
	 * Method that checks if the extended spe is already present. If it is not
	 * present, remove the spe that extended this spe from the map
	 *
	 * @param keySet keys of all the spe already added
	 * @param parentId extendIs of the spe to be added
	 * @param speTargetDescriptionMap the map which holds all the spes added till now
	 * @throws SpeParsingException In case of having any error while parsing the file
	 */
	private static void checkIfExists(@NonNull Set<@NonNull String> keySet, @Nullable String parentId,
			@NonNull Map<@NonNull String, @NonNull SpeTargetDescription> speTargetDescriptionMap)
			throws SpeParsingException {
		// A parent id that is referenced but is not a key causes the first target that extends it
		// to be removed, and then an exception is thrown. So each call removes at most one entry.
		// The throw also ends the forEach in removeSpeIfExtendsNotPresent, so later parent ids in
		// that call are not checked.
		if (parentId != null && !parentId.isEmpty() && !keySet.contains(parentId)) {
			@NonNull
			Optional<@NonNull SpeTargetDescription> findFirst = speTargetDescriptionMap.values().stream()
					.filter(spe -> (spe.getParentId() != null) && parentId.equals(spe.getParentId())).findFirst();
			@NonNull
			Stream<@NonNull String> key = speTargetDescriptionMap.entrySet().stream()
					.filter(entry -> Objects.equals(entry.getValue(), findFirst.get())).map(Entry::getKey);
			speTargetDescriptionMap.remove(key.findFirst().get());
			throw new SpeParsingException("Error while validation , extended spe not found for " + parentId);
		}
	}

	/**
	 * @param name
	 * @param counterName
	 * @param typeAttr
	 */
	private static @NonNull Type decodeCounterType(@NonNull String name,
			@NonNull String counterName, @NonNull String typeAttr) throws SpeParsingException {
		// Matching ignores case, so "Latency" gives LATENCY. Any other value, including an empty
		// one, throws.
		switch (typeAttr.toLowerCase()) {
		case "absolute":
			return Type.ABSOLUTE;
		case "latency":
			return Type.LATENCY;
		}
		throw new SpeParsingException(String.format(
				"Invalid 'type' for SPE counter '%s.%s', was '%s'", name,
				counterName, typeAttr));
	}

	/**
	 * Reads the valid-op-type children of the current event element. Each becomes a ValidOpType
	 * built from its class plus the test and mask that parseOperationTypeSubclass picks, and other
	 * children are skipped. An empty result comes back as Collections.emptySet(), which the caller
	 * copies with addAll rather than changing it.
	 */
	private static @NonNull Set<@NonNull ValidOpType> decodeValidOpTypes(@NonNull String name,
			@NonNull String eventname,
			@NonNull XMLParser in) throws IOException, SpeParsingException {
		@NonNull
		Set<@NonNull ValidOpType> result = new HashSet<>();
		String tag;
		final String marker = in.getMarker();
		while ((tag = in.nextTag(marker)) != null) {
			if ("valid-op-type".equals(tag)) {
				String clazz = in.getAttribute("class", "").trim();
				String subclazz = in.getAttribute("sub-class", "").trim();
				String subclazzMask = in.getAttribute("sub-class-mask", "").trim();

				@NonNull
				final SpeOperationTypeClass speOperationTypeClass = parseOperationTypeClass(name, eventname, clazz);
				final byte @NonNull [] subclassTestAndMask = parseOperationTypeSubclass(name, eventname,
						speOperationTypeClass, subclazz, subclazzMask);
				result.add(
						new ValidOpType(speOperationTypeClass, subclassTestAndMask[0],
								subclassTestAndMask[1]));
			} else {
				in.skip();
			}
		}
		return result.isEmpty() ? Collections.emptySet() : result;
	}

	/**
	 * Returns INVALID_BIT when the attribute is absent or blank, the value when it lies in 0..63,
	 * and throws otherwise. For example, "64" throws using errorMessage, and "x" throws the
	 * must-be-an-integer message.
	 */
	private static int extractBitAttribute(@NonNull String name, @NonNull String eventName, @NonNull XMLParser in,
			@NonNull String attributeName, @NonNull String errorMessage) throws SpeParsingException {
		String attributeValue = in.getAttribute(attributeName, "").trim();
		if (attributeValue.isEmpty()) {
			return INVALID_BIT;
		}

		try {
			final int result = Integer.parseInt(attributeValue);
			if (result < 0 || result > 63) {
				throw new SpeParsingException(
						String.format("%s'%s.%s'",
								errorMessage, name, eventName));
			}
			return result;
		} catch (NumberFormatException exception) {
			throw new SpeParsingException(
					String.format("%s%s for SPE event '%s.%s'",
							"Event bit field must be an integer for attribute ", attributeName, name,
							eventName));
		}
	}

	/**
	 * Trimmed before the check, so a blank value counts as missing.
	 */
	private static @NonNull String extractMandatoryAttribute(@NonNull String name, @NonNull String eventName,
			@NonNull XMLParser in, @NonNull String attributeName) throws SpeParsingException {
		String attributeValue = in.getAttribute(attributeName, "").trim();
		if (attributeValue.isEmpty()) {
			throw new SpeParsingException(
					String.format("attribute %s missing for SPE event %s.%s", attributeName, name, eventName));
		}
		return attributeValue;
	}

	/**
	 * @param in
	 * @param name
	 * @param speDataSourceProperties
	 * @throws SpeParsingException
	 */
	private static void parseDataSourceElement(@NonNull XMLParser in, @NonNull String name,
			@NonNull Set<@NonNull SpeDataSourceProperties> speDataSourceProperties) throws SpeParsingException {
		// The index must be present and lie in 0..0xFFFF. The -1 default falls outside that range,
		// so it would also be rejected.
		if(false == in.hasAttribute("index")) {
			throw new SpeParsingException(String.format("Data Source had missing index attribute for SPE '%s'", name));
		}
		int index = in.getIntegerAttribute("index", -1);
		@NonNull String dsName = in.getAttribute("name", "").trim();
		@NonNull String description = in.getAttribute("description", "").trim();
		if (index < 0 || index > 0xFFFF) {
			throw new SpeParsingException(String.format(
					"Data Source 'index' invalid for SPE '%s', was '%d'", name,
					index));
		}
		if (dsName.isEmpty()) {
			throw new SpeParsingException(
					String.format("Data Source 'name' missing for SPE '%s' @ '%d'", name, index));
		}

		// Duplicates are found through Set.add returning false, so what counts as a duplicate
		// depends on how SpeDataSourceProperties defines equality. The message reports it as a
		// repeated index.
		if (false == speDataSourceProperties.add(new SpeDataSourceProperties(index, dsName, description))) {
			throw new SpeParsingException(
					String.format("SPE data-source '%s.%s' had duplicate index '%d'", name, dsName,
							index));
		}
	}

	/**
	 * @param in
	 * @param name
	 * @param speCounterProperties
	 * @throws SpeParsingException
	 */
	private static void parseCounterElement(@NonNull XMLParser in, @NonNull String name,
			@NonNull Set<@NonNull SpeCounterProperties> speCounterProperties) throws SpeParsingException {
		if(false == in.hasAttribute("index")) {
			throw new SpeParsingException(String.format("Counter had missing index attribute for SPE '%s'", name));
		}
		int index = in.getIntegerAttribute("index", -1);
		@NonNull String counterName = in.getAttribute("name", "").trim();
		@NonNull String description = in.getAttribute("description", "").trim();
		@NonNull String unit = in.getAttribute("unit", "").trim();
		// Optional and read without trimming. When it is absent, the counter is built with a null
		// clusterID.
		@NonNull String clusterIDString = in.getAttribute("clusterID", "");
		@Nullable
		Integer clusterID = null;
		if(false == clusterIDString.isEmpty())
		{
			clusterID = Integer.parseInt(clusterIDString);
		}
		// Counter indexes are limited to 0..31, which is narrower than the 0..0xFFFF allowed for
		// data sources.
		if (index < 0 || index > 31) {
			throw new SpeParsingException(String.format(
					"Counter 'index' invalid for SPE '%s', was '%d'", name,
					index));
		}
		if (counterName.isEmpty()) {
			throw new SpeParsingException(String.format("Counter 'name' missing for SPE '%s' @ '%d'", name, index));
		}

		@NonNull
		final Type type = decodeCounterType(name, counterName, in.getAttribute("type", "").trim());

		if (false == speCounterProperties
				.add(new SpeCounterProperties(index, type, counterName, description,unit, clusterID))) {
			throw new SpeParsingException(String.format("SPE counter '%s.%s' had duplicate index '%d'", name,
				counterName, index));
		}
	}

	/**
	 * @param in
	 * @param name
	 * @param speFltEvents
	 * @param spePktEvents
	 * @throws IOException
	 */
	private static void parseEventElement(@NonNull XMLParser in, @NonNull String name,
			@NonNull Set<@NonNull SpeFilterEventProperties> speFltEvents,
			@NonNull Set<@NonNull SpePacketEventProperties> spePktEvents) throws SpeParsingException, IOException {
		@NonNull
		String eventname = in.getAttribute("name", "").trim();
		if (eventname.isEmpty()) {
			throw new SpeParsingException("Event name is a mandatory field, is not present or empty in the xml " + name);
		}
		@NonNull
		String description = in.getAttribute("description", "").trim();

		// An event can carry a packet bit, a filter bit, or both, but not neither. Each bit that
		// is present yields its own entry in the matching set. When both are present, the two
		// entries share the same validOpTypes set.
		int bit = extractBitAttribute(name, eventname, in, "bit", "Bit is invalid for event ");
		int filterBit = extractBitAttribute(name, eventname, in, "filter-bit",
				"Filter Bit (filter-bit) is invalid for event ");
		if (bit == INVALID_BIT && filterBit == INVALID_BIT) {
			throw new SpeParsingException(
					"Event should have at least bit or filter-bit present in the xml for spe " + name);
		}
		// valid-op-type children are read only when bit is present. A filter-only event therefore
		// keeps this set empty.
		@NonNull
		Set<@NonNull ValidOpType> validOpTypes = new HashSet<>();
		if (bit != INVALID_BIT) {

			final int conditionBit = extractBitAttribute(name, eventname, in, "condition-bit",
					"Condition Bit (condition-bit) is invalid for event ");

			@NonNull
			final String clearLbl = extractMandatoryAttribute(name, eventname, in, "clear-label");
			@NonNull
			final String setLbl = extractMandatoryAttribute(name, eventname, in, "set-label");
			@NonNull
			final String ratioLbl = extractMandatoryAttribute(name, eventname, in, "ratio-label");

			// Defaults to false, meaning the condition is taken on bit set unless
			// condition-inverted is given.
			final boolean conditionalAccessIsOnBitClear = in.isAttributeSet("condition-inverted", false);

			@NonNull
			final ShowByDefault showByDefault;
			// An absent or empty value defaults to RATIO. Other values must match exactly after
			// trimming, case included, or parsing throws.
			switch (in.getAttribute("show-by-default", "").trim()) {
			case "":
			case "ratio":
				showByDefault = ShowByDefault.RATIO;
				break;
			case "set":
				showByDefault = ShowByDefault.SET;
				break;
			case "clear":
				showByDefault = ShowByDefault.CLEAR;
				break;
			default:
				throw new SpeParsingException(
						String.format(
								"Invalid show-by-default for SPE event '%s.%s'", name,
								eventname));

			}

			final SpePacketEventProperties.@NonNull SetMode setMode;
			// An absent or empty value defaults to NEGATIVE. As above, any other value must match
			// exactly.
			switch (in.getAttribute("set-mode", "").trim()) {
			case "":
			case "negative":
				setMode = SpePacketEventProperties.SetMode.NEGATIVE;
				break;
			case "positive":
				setMode = SpePacketEventProperties.SetMode.POSITIVE;
				break;
			case "neutral":
				setMode = SpePacketEventProperties.SetMode.NEUTRAL;
				break;
			default:
				throw new SpeParsingException(
						String.format(
								"Invalid set-mode for SPE event '%s.%s'", name,
								eventname));

			}

			// Child elements are read after all the attributes, once the parser has moved into the
			// event element's content.
			validOpTypes.addAll(decodeValidOpTypes(name, eventname, in));

			// The condition bit must differ from the event's own bit. INVALID_BIT can never equal
			// a bit that passed the range check, so a missing condition bit always gets past this
			// test.
			if (bit == conditionBit) {
				throw new SpeParsingException(
						String.format("%s'%s.%s'",
								"Condition Bit (condition-bit) is invalid for event ", name,
								eventname));
			}

			// nullIfEqual passes an absent condition bit (INVALID_BIT) on as null.
			final SpePacketEventProperties spePktEvent = new SpePacketEventProperties(
					bit, eventname, description, validOpTypes,
					NullChecking.nullIfEqual(conditionBit, INVALID_BIT), ratioLbl, setLbl, clearLbl, showByDefault,
					conditionalAccessIsOnBitClear, setMode);
			// A false result from add means an equal packet event is already in the set. The whole
			// definition then fails.
			boolean add = spePktEvents.add(spePktEvent);
			if (!add) {
				throw new SpeParsingException(
						"Error while validation, duplicates found in events " + name + " -- " + eventname);
			}

		}
		if (filterBit != INVALID_BIT) {

			SpeFilterEventProperties speFilterEventProperties = new SpeFilterEventProperties(eventname, filterBit,
					description, validOpTypes);
			boolean add = speFltEvents.add(speFilterEventProperties);
			if (!add) {
				throw new SpeParsingException(
						"Error while validation, duplicates found in events " + name + " -- " + eventname);
			}
		}
	}

	/**
	 * @param clazz
	 */
	private static @NonNull SpeOperationTypeClass parseOperationTypeClass(@NonNull String name,
			@NonNull String eventName, String clazz) throws SpeParsingException {
		// The match is exact and case-sensitive, and an empty class attribute throws.
		switch (clazz) {
		case "branch":
			return SpeOperationTypeClass.BRANCH;
		case "load-store":
			return SpeOperationTypeClass.LOAD_STORE;
		case "other":
			return SpeOperationTypeClass.OTHER;
		}
		throw new SpeParsingException(
				String.format("Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'",
						name, eventName, clazz));
	}

	/**
	 * @param speOperationTypeClass
	 * @param subclazz
	 * @param subclazzMask
	 * @return 2 element byte[] with the test and mask values. Rules are: a test of 0 matches any, a mask of 0
	 *         never matches, (test AND mask) must equal test
	 * @throws SpeParsingException if a mask is present without a test, or the combination cannot match anything
	 */
	private static byte @NonNull [] parseOperationTypeSubclass(@NonNull String name,
			@NonNull String eventName,
			@NonNull SpeOperationTypeClass speOperationTypeClass,
			@NonNull final String subclazz, @NonNull final String subclazzMask) throws SpeParsingException {
		// With no sub-class the result is the match-any pair, and a mask given on its own is
		// rejected. A named sub-class maps to a fixed pair and must not carry a mask. Any other
		// sub-class string drops out of the switch and is parsed as a number at the end.
		if (subclazz.isEmpty()) {
			if (!subclazzMask.isEmpty()) {
				throw new SpeParsingException(
						String.format(
								"Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'",
								name, eventName, "sub-class-mask present without sub-class"));
			}
			return VALID_OP_SUBCLASS_MASK_ANY;
		}

		switch (speOperationTypeClass) {
		case LOAD_STORE:
			switch (subclazz) {
			case "general-purpose":
				if (!subclazzMask.isEmpty()) {
					throw new SpeParsingException(
							String.format(
									"Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'",
									name, eventName, "load-store.general-purpose has mask"));
				}
				return VALID_OP_SUBCLASS_MASK_LS_GP;
			case "float-or-simd":
				if (!subclazzMask.isEmpty()) {
					throw new SpeParsingException(
							String.format(
									"Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'",
									name, eventName, "load-store.float-or-simd has mask"));
				}
				return VALID_OP_SUBCLASS_MASK_LS_FP_SIMD;
			case "extended":
				if (!subclazzMask.isEmpty()) {
					throw new SpeParsingException(
							String.format(
									"Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'",
									name, eventName, "load-store.extended has mask"));
				}
				return VALID_OP_SUBCLASS_MASK_LS_EXT;
			case "xformed-sysreg":
				if (!subclazzMask.isEmpty()) {
					throw new SpeParsingException(
							String.format(
									"Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'",
									name, eventName, "load-store.xformed-sysreg has mask"));
				}
				return VALID_OP_SUBCLASS_MASK_LS_XFORMED_SYSREG;
			case "unspecified":
				if (!subclazzMask.isEmpty()) {
					throw new SpeParsingException(
							String.format(
									"Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'",
									name, eventName, "load-store.unspecified has mask"));
				}
				return VALID_OP_SUBCLASS_MASK_LS_UNSPECIFIED_REG;
			case "sve":
				if (!subclazzMask.isEmpty()) {
					throw new SpeParsingException(
							String.format(
									"Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'",
									name, eventName, "load-store.sve has mask"));
				}
				return VALID_OP_SUBCLASS_MASK_LS_SVE;
			case "load":
				if (!subclazzMask.isEmpty()) {
					throw new SpeParsingException(
							String.format(
									"Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'",
									name, eventName, "load-store.load has mask"));
				}
				return VALID_OP_SUBCLASS_MASK_LS_LOAD;
			case "store":
				if (!subclazzMask.isEmpty()) {
					throw new SpeParsingException(
							String.format(
									"Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'",
									name, eventName, "load-store.store has mask"));
				}
				return VALID_OP_SUBCLASS_MASK_LS_STORE;
			}
			break;
		case BRANCH:
			switch (subclazz) {
			case "conditional":
				if (!subclazzMask.isEmpty()) {
					throw new SpeParsingException(
							String.format(
									"Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'",
									name, eventName, "branch.conditional has mask"));
				}
				return VALID_OP_SUBCLASS_MASK_BRANCH_CONDITIONAL;
			case "indirect":
				if (!subclazzMask.isEmpty()) {
					throw new SpeParsingException(
							String.format(
									"Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'",
									name, eventName, "branch.indirect has mask"));
				}
				return VALID_OP_SUBCLASS_MASK_BRANCH_INDIRECT;
			}
			break;
		case OTHER:
			switch (subclazz) {
			case "sve":
				if (!subclazzMask.isEmpty()) {
					throw new SpeParsingException(
							String.format(
									"Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'",
									name, eventName, "other.sve has mask"));
				}
				return VALID_OP_SUBCLASS_MASK_OTHER_SVE;
			case "conditional":
				if (!subclazzMask.isEmpty()) {
					throw new SpeParsingException(
							String.format(
									"Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'",
									name, eventName, "other.conditional has mask"));
				}
				return VALID_OP_SUBCLASS_MASK_OTHER_CONDITIONAL;
			}
			break;
		default:
			// Fires only for an SpeOperationTypeClass value other than the three handled, since
			// each of those cases either returns, throws or breaks.
			throw new AssertionError(speOperationTypeClass);

		}
		// fall back in case not a default
		return parseOperationTypeSubclass(name, eventName, subclazz, subclazzMask);
	}

	/**
	 * @param subclazz
	 * @param subclazzMask
	 */
	private static byte @NonNull [] parseOperationTypeSubclass(@NonNull String name,
			@NonNull String eventName,
			@NonNull final String subclazz, @NonNull final String subclazzMask) throws SpeParsingException {
		try {
			// Integer.decode accepts decimal, hex with 0x or #, and octal with a leading 0, and
			// the byte cast keeps the low 8 bits. An absent mask defaults to 0xFF, which is -1 as
			// a byte. Examples: "0x10" with no mask gives test 0x10 and mask 0xFF, and passes.
			// "0x03" with mask "0x01" fails, because 0x03 & 0x01 = 0x01, not 0x03. A test of 0
			// with a mask of 0 is accepted, but any other test with a mask of 0 throws.
			byte test = (byte) Integer.decode(subclazz).intValue();
			byte mask = (byte) (subclazzMask.isEmpty() ? 0xFF : Integer.decode(subclazzMask).intValue());

			if (test == 0 && mask == 0) {
				return new byte[] { test, mask };
			} else if (mask == 0 || (test != 0 && (test & mask) != test)) {
				throw new SpeParsingException(
						String.format(
								"Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'",
								name, eventName, String.format(
										"test/mask combination 0x%02x & 0x%02x will never match",
										test,
										mask)));
			}
			return new byte[] { test, mask };
		} catch (NumberFormatException e) {
			throw new SpeParsingException(
					String.format("Invalid 'valid-op-type' for SPE event '%s.%s' was '%s'", name,
							eventName, String.format(
									"test/mask attributes: '%s' / '%s'", subclazz,
									subclazzMask)));
		}
	}

	/**
	 * @param speTargetDescriptionMap
	 * @param errorHandler
	 */
	private static void removeSpeIfDuplicateSpeEventsAdded(
			Map<@NonNull String, @NonNull SpeTargetDescription> speTargetDescriptionMap,
			@NonNull Consumer<@NonNull Throwable> errorHandler) {
		// For each target whose parent is in the map, every one of its own filter events that also
		// appears among the parent's valid filter events adds the target's key.
		// Collections.frequency compares with equals. A key can be listed several times, and
		// removing it again does no harm.
		List<String> filterEventstoBeRemoved = new ArrayList<>();
		speTargetDescriptionMap.entrySet().stream().forEach(speMap -> {
			@NonNull
			SpeTargetDescription value = speMap.getValue();
			@Nullable
			String parentId = value.getParentId();
			@NonNull
			Set<@NonNull SpeFilterEventProperties> speEvents = value.getSpeFilterEventsForThisOnly();
			@Nullable
			SpeTargetDescription parentTarget = speTargetDescriptionMap.get(parentId);
			if (parentTarget != null) {
				speEvents.stream().forEach(speEvent -> {
					@NonNull
					Set<@NonNull SpeFilterEventProperties> allSpeEventsofParent = parentTarget
							.getAllValidSpeFilterEvents();
					int frequency = Collections.frequency(allSpeEventsofParent, speEvent);
					if (frequency == 1) {
						filterEventstoBeRemoved.add(speMap.getKey());
					}
				});
			}
		});
		// Problems found here go to errorHandler instead of being thrown, so validate returns
		// normally. An exception from the follow-up parent check is passed on in the same way.
		if (filterEventstoBeRemoved.size() > 0) {
			filterEventstoBeRemoved.stream().forEach(key -> speTargetDescriptionMap.remove(key));
			try {
				removeSpeIfExtendsNotPresent(speTargetDescriptionMap);
			} catch (SpeParsingException exception) {
				errorHandler.accept(exception);
			}
			errorHandler.accept(new SpeParsingException("Error while validation, duplicates found in events "));
		}

		// The same check for packet events. It runs on the map as it stands after the filter-event
		// pass, so targets removed above are no longer looked at.
		List<String> packetEventsToBeremoved = new ArrayList<>();
		speTargetDescriptionMap.entrySet().stream().forEach(speMap -> {
			@NonNull
			SpeTargetDescription value = speMap.getValue();
			@Nullable
			String parentId = value.getParentId();
			@NonNull
			Set<@NonNull SpePacketEventProperties> speEvents = speMap.getValue().getSpePacketEventsForThisOnly();
			@Nullable
			SpeTargetDescription parentTarget = speTargetDescriptionMap.get(parentId);
			if (parentTarget != null) {
				speEvents.stream().forEach(speEvent -> {
					@NonNull
					Set<@NonNull SpePacketEventProperties> allSpePktEventsofParent = parentTarget.getAllSpePacketEvents();
					int frequency = Collections.frequency(allSpePktEventsofParent, speEvent);
					if (frequency == 1) {
						packetEventsToBeremoved.add(speMap.getKey());
					}
				});
			}
		});
		if (packetEventsToBeremoved.size() > 0) {
			packetEventsToBeremoved.stream().forEach(key -> speTargetDescriptionMap.remove(key));
			try {
				removeSpeIfExtendsNotPresent(speTargetDescriptionMap);
			} catch (SpeParsingException exception) {
				errorHandler.accept(exception);
			}
			errorHandler.accept(new SpeParsingException("Error while validation, duplicates found in events "));
		}
	}

	/**
	 * Method that checks if the extended spe is already present. If it is not
	 * present, remove the spe that extended this spe from the map
	 *
	 * @param speTargetDescriptionMap the map which holds all the spes added till now
	 * @throws SpeParsingException In case of having any error while parsing the file
	 */
	private static void removeSpeIfExtendsNotPresent(
			Map<@NonNull String, @NonNull SpeTargetDescription> speTargetDescriptionMap) throws SpeParsingException {
		// keySet and values are live views of the map, so removals made by checkIfExists show up
		// in them.
		@NonNull
		Set<@NonNull String> keySet = speTargetDescriptionMap.keySet();
		@NonNull
		Collection<@NonNull SpeTargetDescription> values = speTargetDescriptionMap.values();
		@NonNull
		Set<@Nullable String> parentIds = values.stream().map(spe -> (spe.getParentId())).collect(Collectors.toSet());
		Throwing.forEach(parentIds, (parentId) -> checkIfExists(keySet,parentId,speTargetDescriptionMap));
	}

}
