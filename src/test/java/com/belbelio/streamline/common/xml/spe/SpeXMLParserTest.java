/*
 * Parses SPE target descriptions, in which one target can extend another, and then a session
 * filter configuration that refers to a target. It checks that the configuration saves and loads
 * back unchanged. Descriptions must be parsed in order so a parent is already in the map when a
 * child names it. Structural faults in a description throw, while bad configuration values go to
 * an error handler and fall back to defaults.
 */
package com.belbelio.streamline.common.xml.spe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.common.xml.spe.SpeFilterConfiguration.OpType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SpeXMLParserTest {
	/**
	 * The base target defines bits 1 and 3, a latency counter and a data source. Bit 3's op-type
	 * limit is load-store.
	 */
	private static final String BASE = "<spe id='base' name='Base' version='1.0'>"
			+ "<event name='Retired' bit='1' filter-bit='1' set-label='s' clear-label='c' ratio-label='r'/>"
			+ "<event name='L1D refill' bit='3' filter-bit='3' condition-bit='2' set-label='s' clear-label='c' ratio-label='r'>"
			+ "<valid-op-type class='load-store'/></event>"
			+ "<counter index='0' name='Total latency' type='Latency'/><data-source index='8' name='L2'/></spe>";
	/**
	 * The child adds bit 7 and extends base, so it must be parsed after base.
	 */
	private static final String CHILD = "<spe id='child' name='Child' extends='base' version='1.2'>"
			+ "<event name='Mispredicted' bit='7' filter-bit='7' set-label='s' clear-label='c' ratio-label='r'>"
			+ "<valid-op-type class='branch' sub-class='conditional'/></event></spe>";

	/**
	 * nextTag() moves the parser onto the root element, which the parse calls expect to be the
	 * current element.
	 */
	private static XMLParser parser(String xml) throws IOException {
		XMLParser in = new XMLParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		in.nextTag();
		return in;
	}

	/** Parses each spe element in turn into the map, as Events does */
	private static Map<String, SpeTargetDescription> parse(String... spes) throws IOException, SpeParsingException {
		Map<String, SpeTargetDescription> map = new HashMap<>();
		for (String spe : spes) {
			try (XMLParser in = parser(spe)) {
				// The map is passed in so a description can resolve the target it extends. It only
				// grows after each parse, so earlier entries are visible to later ones.
				SpeTargetDescription target = SpeXMLParser.parseSpeEventsXML(in, map, id -> true);
				map.put(target.getId(), target);
			}
		}
		return map;
	}

	/**
	 * Reduces events to their bit positions so sets can be compared without relying on event
	 * equality.
	 */
	private static Set<Integer> bits(Iterable<SpeFilterEventProperties> events) {
		Set<Integer> result = new java.util.HashSet<>();
		events.forEach(e -> result.add(e.getBitPosition()));
		return result;
	}

	@Test
	void readsTargetsAndASessionConfigurationThatSavesAndLoadsBack() throws Exception {
		Map<String, SpeTargetDescription> map = parse(BASE, CHILD);
		List<Throwable> errors = new ArrayList<>();
		SpeXMLParser.validate(map, errors::add);
		assertEquals(List.of(), errors);
		// The child's full event set is its own bit 7 plus bits 1 and 3 inherited from base;
		// for-this-only gives just bit 7.
		assertEquals(Set.of(1, 3, 7), bits(map.get("child").getAllValidSpeFilterEvents()));
		assertEquals(Set.of(7), bits(map.get("child").getSpeFilterEventsForThisOnly()));

		SpeFilterConfiguration config;
		// event-filter 0x88 is 0x80 + 0x08, bits 7 and 3. Both yes and true are read as set flags.
		try (XMLParser in = parser("<spe id='child' event-filter='0x88' load-filter='yes' branch-filter='true' "
				+ "min-latency='32' inverse-event-filter='yes'/>")) {
			config = SpeXMLParser.parseSpeConfigXml(in, map, errors::add);
		}
		// Bits 3 and 7 from the mask, matched against the child's events.
		assertEquals(Set.of(3, 7), bits(config.getEvents()));
		assertEquals(Set.of(OpType.Load, OpType.Branch), config.getOpType());
		assertEquals(32, config.getMinLatency());
		// True for the child, whose version is 1.2; the base target at version 1.0 gives false
		// below.
		assertTrue(config.getSupportsSpev1p2());

		// The configuration is written out as XML and read back with the same parser, so every
		// field saved must be read by parseSpeConfigXml.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XMLGenerator xml = new XMLGenerator(out)) {
			SpeXMLParser.saveConfiguration(xml, config);
			xml.endDocument();
		}
		SpeFilterConfiguration back;
		try (XMLParser in = parser(out.toString(StandardCharsets.UTF_8))) {
			back = SpeXMLParser.parseSpeConfigXml(in, map, errors::add);
		}
		assertEquals(Set.of(3, 7), bits(back.getEvents()));
		assertEquals(config.getOpType(), back.getOpType());
		assertEquals(32, back.getMinLatency());
		// The invert flag set on input survives the round trip.
		assertTrue(back.getIsInvertEventFilter());
		// Both parses ran with no errors reported.
		assertEquals(List.of(), errors);
	}

	@Test
	void badDescriptionsAreRefused() {
		// Each description breaks one rule: no id, extending itself, bit 64, a missing set label,
		// a condition bit equal to its own bit, two events sharing filter bit 1, an unknown
		// counter type, and a sub-class with bits outside its mask.
		String[] bad = { "<spe name='No id'/>", "<spe id='a' name='A' extends='a'/>",
				"<spe id='a' name='A'><event name='E' bit='64' set-label='s' clear-label='c' ratio-label='r'/></spe>",
				"<spe id='a' name='A'><event name='E' bit='2' clear-label='c' ratio-label='r'/></spe>",
				"<spe id='a' name='A'><event name='E' bit='2' condition-bit='2' set-label='s' clear-label='c' ratio-label='r'/></spe>",
				"<spe id='a' name='A'><event name='E' filter-bit='1'/><event name='F' filter-bit='1'/></spe>",
				"<spe id='a' name='A'><counter index='0' name='C' type='odd'/></spe>",
				"<spe id='a' name='A'><event name='E' bit='2' set-label='s' clear-label='c' ratio-label='r'>"
						+ "<valid-op-type class='other' sub-class='0x03' sub-class-mask='0x01'/></event></spe>" };
		for (String xml : bad) {
			// The XML is the failure message, so a failing case names itself.
			assertThrows(SpeParsingException.class, () -> parse(xml), xml);
		}
	}

	@Test
	void validationDropsOrphansAndRedefinitionsAndConfigErrorsGoToTheHandler() throws Exception {
		// redef reuses filter bit 3, which base already defines; orphan extends a target that was
		// never parsed.
		Map<String, SpeTargetDescription> map = parse(BASE,
				"<spe id='redef' name='R' extends='base'><event name='Again' filter-bit='3'/></spe>",
				"<spe id='orphan' name='O' extends='missing'/>");
		List<Throwable> errors = new ArrayList<>();
		// The first call throws despite the handler. After a second call only base is left in the
		// map and the handler has collected one error.
		assertThrows(SpeParsingException.class, () -> SpeXMLParser.validate(map, errors::add));
		SpeXMLParser.validate(map, errors::add);
		assertEquals(Set.of("base"), map.keySet());
		assertEquals(1, errors.size());

		errors.clear();
		// Both values are bad: the event filter is not a number and the min latency is refused, so
		// the configuration keeps its defaults.
		try (XMLParser in = parser("<spe id='base' event-filter='nope' min-latency='5000'/>")) {
			SpeFilterConfiguration config = SpeXMLParser.parseSpeConfigXml(in, map, errors::add);
			assertTrue(config.getEvents().isEmpty());
			assertEquals(0, config.getMinLatency());
			assertFalse(config.getSupportsSpev1p2());
		}
		// One error per bad attribute reaches the handler, in this order of classes.
		assertEquals(List.of(Exception.class, IllegalArgumentException.class),
				errors.stream().map(Object::getClass).collect(Collectors.toList()));
		// A configuration for a target id that is not in the map throws instead of going to the
		// handler.
		assertThrows(SpeParsingException.class, () -> SpeXMLParser.parseSpeConfigXml(parser("<spe id='x'/>"), map, errors::add));
	}
}
