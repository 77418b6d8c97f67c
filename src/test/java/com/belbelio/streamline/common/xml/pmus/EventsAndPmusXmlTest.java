/*
 * Exercises the event and PMU catalogues: the built-in ones, files named events.xml and pmus.xml
 * placed in a capture's folder that take their place, and malformed files that fall back to the
 * built-in data. Built-in results are compared by identity, so a fallback must return the shared
 * instance itself, not a copy.
 */
package com.belbelio.streamline.common.xml.pmus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.belbelio.streamline.common.xml.counters.Category;
import com.belbelio.streamline.common.xml.counters.Events;
import com.belbelio.streamline.common.xml.counters.TargetCounter;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu.ArchitectureProfile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventsAndPmusXmlTest {
    @TempDir
    Path dir;

    @Test
    void builtInCatalogueHasCountersPmusAndSpe() {
        // Looks up the built-in catalogue by CPUID; the result is checked against lookups by name
        // below.
        ProcessorPmu a53 = EventsAndPmusXml.getPmuByCPUID(0x41d03);
        assertEquals("Cortex-A53", a53.getCoreName());
        // A PMU can be found by its counter-set name as well as by its core name; both return the
        // same instance as the CPUID lookup.
        assertSame(a53, EventsAndPmusXml.getPmuByName("ARMv8_Cortex_A53"));
        assertSame(EventsAndPmusXml.getPmuByCPUID(0x41d08), EventsAndPmusXml.getPmuByName("Cortex-A72"));
        // A CPUID that is not in the catalogue gives null, not an exception.
        assertNull(EventsAndPmusXml.getPmuByCPUID(0x41fff));
        assertEquals("Cycles", a53.getEvents().get(0x11).name());
        assertEquals(ArchitectureProfile.A9_CLASS, EventsAndPmusXml.getPmuByName("Cortex-A510").getProfile());
        Events events = EventsAndPmusXml.BUILT_IN_EVENTS;
        // Keys join a counter name and an event number, as in EventsTest's cnt0/0x108 form. The
        // display title puts the category before the event name.
        assertEquals("Cortex-A53: L1D refill", events.getStockCounterMap()
                .get(TargetCounter.computeKey("ARMv8_Cortex_A53_cnt5", 0x03)).getDisplayTitle());
        // The built-in catalogue holds exactly one SPE target description.
        assertEquals(Set.of("armv8.2_spe"), events.getAllSpeTargetDescriptions().keySet());
    }

    @Test
    void filesBesideTheCaptureReplaceTheBuiltInOnes() throws IOException {
        File raw = dir.resolve("capture.raw").toFile();
        // With no catalogue files in the capture's folder, the shared built-in instances are
        // returned.
        assertSame(EventsAndPmusXml.BUILT_IN_EVENTS, EventsAndPmusXml.getEvents(raw));
        assertSame(EventsAndPmusXml.BUILT_IN_CPUID_TO_PMU, EventsAndPmusXml.getPmus(raw).first);
        // The pmu's id X names the counter set defined in this events.xml, so the events file and
        // the pmus file have to agree on that name.
        Files.writeString(dir.resolve("events.xml"), "<events><counter_set name='X' count='2'/>"
                + "<category name='Mine' counter_set='X'><event event='0x11' title='Mine' name='Cycles'/></category></events>");
        Files.writeString(dir.resolve("pmus.xml"),
                "<pmus version='2'><pmu id='X' core_name='Mine' cpuid='0x41d99' pmnc_counters='2'/></pmus>");
        // Once the files exist, the same lookup returns only their content; the built-in
        // categories are not merged in.
        Events events = EventsAndPmusXml.getEvents(raw);
        assertEquals(List.of("Mine"), events.getCategories().stream().map(Category::getName).toList());
        // Counter set X has count 2 and the event no fixed counter, giving one key per slot for
        // event 0x11.
        assertEquals(Set.of("X_cnt0/0x11", "X_cnt1/0x11"), events.getStockCounterMap().keySet());
        ProcessorPmu pmu = EventsAndPmusXml.getPmus(raw).first.get(0x41d99);
        assertEquals("Mine", pmu.getCoreName());
        // The new PMU's event names come from the events.xml written beside it.
        assertEquals("Cycles", pmu.getEvents().get(0x11).name());
    }

    @Test
    void malformedFilesGiveTheirErrorNotACrash() throws IOException {
        File events = dir.resolve("events.xml").toFile();
        File pmus = dir.resolve("pmus.xml").toFile();
        Files.writeString(events.toPath(), "<events><category name='C'>");
        // The category is never closed, so the parse fails and the built-in instance is returned
        // instead of an exception.
        assertSame(EventsAndPmusXml.BUILT_IN_EVENTS, EventsAndPmusXml.getEventsFromXml(events));
        // counters without counter or event, or with a bad number, are reported and left out
        Files.writeString(events.toPath(), "<events><category name='C'><event title='C' name='None'/>"
                + "<event event='zz' title='C' name='Bad'/><event counter='c_x' title='C' name='X'/></category></events>");
        // Of the three events, only the one naming a fixed counter survives: the first has neither
        // counter nor event, and the second has an event that is not a number.
        assertEquals(Set.of("c_x"), EventsAndPmusXml.getEventsFromXml(events).getStockCounterMap().keySet());
        Files.writeString(pmus.toPath(), "<pmus version='3'/>");
        // An unsupported version attribute also falls back to the built-in PMU map.
        assertSame(EventsAndPmusXml.BUILT_IN_CPUID_TO_PMU, EventsAndPmusXml.getPmusFromXml(pmus, events).first);
    }
}
