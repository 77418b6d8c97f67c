/*
 * Loads a small events catalogue with two CPU clusters and checks how it becomes counters. Counter
 * sets give each event one counter per slot, option sets multiply events, and clusters are tied to
 * categories through their counter sets. A filter on counter-set names can drop whole categories.
 * A captured counter record is then matched against the loaded counters through its device's
 * counter set and event number.
 */
package com.belbelio.streamline.common.xml.counters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.DeviceType;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class EventsTest {
    /**
     * Both counter sets have count 2, so an event without a fixed counter gets slots cnt0 and
     * cnt1. The A72 Instructions event uses the Modes option set, so each option adds its
     * event_delta to the base event.
     */
    private static final String XML = "<events><counter_set name='ARMv8_Cortex_A53' count='2'/>"
            + "<counter_set name='ARMv8_Cortex_A72' count='2'/>"
            + "<category name='Cortex-A53' counter_set='ARMv8_Cortex_A53' per_cpu='yes'>"
            + "<event counter='ARMv8_Cortex_A53_ccnt' event='0x11' title='CPU' name='Cycles'/></category>"
            + "<category name='Cortex-A72' counter_set='ARMv8_Cortex_A72' per_cpu='yes'>"
            + "<option_set name='Modes'><option name='User' event_delta='0x100'/><option name='Kernel' event_delta='0x200'/></option_set>"
            + "<event counter='ARMv8_Cortex_A72_ccnt' event='0x11' title='CPU' name='Cycles'/>"
            + "<event event='0x08' option_set='Modes' title='CPU' name='Instructions'/></category>"
            // an element not known here is skipped with what it holds
            + "<other><category name='Other'><event counter='Other_x' title='O' name='X'/></category></other></events>";

    /**
     * Builds the catalogue from the XML string with cluster 0 mapped to the A53 counter set and
     * cluster 1 to the A72 one. Only the counter-set name filter varies between callers; the other
     * predicate accepts everything.
     */
    private static Events load(Predicate<String> validCounter) throws IOException {
        TIntObjectMap<String> clusters = new TIntObjectHashMap<>();
        clusters.put(0, "ARMv8_Cortex_A53");
        clusters.put(1, "ARMv8_Cortex_A72");
        return Events.create(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)), validCounter, s -> true,
                clusters, true);
    }

    @Test
    void countersTakeTheClusterOfTheirCounterSetAndOptionsMakeTheirOwnEvents() throws IOException {
        Events events = load(s -> true);
        Map<String, StockCounter> map = events.getStockCounterMap();
        // An event with a fixed counter is keyed by that counter alone, with no event suffix. The
        // Instructions event has no fixed counter, so it is keyed per slot and per option. Event
        // 0x08 plus a delta of 0x100 gives 0x108, plus 0x200 gives 0x208, and two slots make four
        // keys. Nothing from inside the unknown element appears.
        assertEquals(Set.of("ARMv8_Cortex_A53_ccnt", "ARMv8_Cortex_A72_ccnt", "ARMv8_Cortex_A72_cnt0/0x108",
                "ARMv8_Cortex_A72_cnt0/0x208", "ARMv8_Cortex_A72_cnt1/0x108", "ARMv8_Cortex_A72_cnt1/0x208"), map.keySet());
        StockCounter a53Cycles = map.get("ARMv8_Cortex_A53_ccnt");
        assertEquals("CPU: Cycles (Cortex-A53)", events.getUniqueDisplayTitle(a53Cycles, false));
        // With true, the category suffix is dropped from the title.
        assertEquals("CPU: Cycles", events.getUniqueDisplayTitle(a53Cycles, true));
        assertEquals("ARMv8_Cortex_A72", map.get("ARMv8_Cortex_A72_ccnt").getCyclesCounterSet().getName());
        // Cluster 1 was given the A72 counter set, whose category is named Cortex-A72.
        assertEquals("Cortex-A72", events.getUsedClusters().get(1));
        // Both clusters have a CPU: Cycles event on 0x11. Their source name ignoring the cluster
        // is therefore the same, and it maps to both cluster ids.
        assertEquals(new TIntHashSet(new int[] { 0, 1 }),
                events.getSourceToClusterIdMap().get(a53Cycles.getAllCombinations().findFirst().get()
                        .getUniqueSourceNameIgnoringCluster()));
        TargetCounter kernel = TargetCounter.find(map, "ARMv8_Cortex_A72_cnt1", Long.valueOf(0x208));
        // Even with true, the option name stays in the title; only the category is dropped.
        assertEquals("CPU: Instructions (Kernel)", events.getUniqueDisplayTitle(kernel, true));
        // The filter rejects every counter-set name starting with the A53 prefix, so the A53
        // category is left out entirely.
        assertEquals(List.of("Cortex-A72"),
                load(s -> !s.startsWith("ARMv8_Cortex_A53")).getCategories().stream().map(Category::getName).toList());
    }

    @Test
    void aCapturedCounterIsFoundByItsCounterSetAndMatchingEvent() throws IOException {
        // The record's id prefix cpu1 leads to a counter set through idToCounterSet, and then its
        // event number must match a counter of that set.
        Map<String, StockCounter> map = load(s -> true).getStockCounterMap();
        Map<String, String> idToCounterSet = Map.of("cpu1", "ARMv8_Cortex_A72");
        CounterRecord cycles = new CounterRecord("cpu1_ccnt", "CPU", "Cycles", "", null, 0x11L, 1);
        cycles.setDeviceType(DeviceType.CPU);
        assertTrue(cycles.isInStockCounterMap(map, idToCounterSet));
        // Same counter name but event 0x12, which the A72 set does not define, so it is not found.
        CounterRecord other = new CounterRecord("cpu1_ccnt", "CPU", "Cycles", "", null, 0x12L, 2);
        other.setDeviceType(DeviceType.CPU);
        assertFalse(other.isInStockCounterMap(map, idToCounterSet));
        // cpu9 has no entry in idToCounterSet, so no counter set can be found for it.
        CounterRecord unknown = new CounterRecord("cpu9_cnt0", "CPU", "Cycles", "", null, 0x11L, 3);
        unknown.setDeviceType(DeviceType.CPU);
        assertFalse(unknown.isInStockCounterMap(map, idToCounterSet));
    }
}
