/*
 * Checks how CPUIDs and profile strings map to architecture profiles, and how a PMU list is
 * loaded, keyed and sorted. A CPUID that classifies by itself decides the profile. The profile
 * attribute only decides for CPUIDs that do not, and mixed CPUIDs without a profile give UNKNOWN.
 */
package com.belbelio.streamline.common.xml.pmus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbelio.streamline.common.xml.pmus.ProcessorPmu.ArchitectureProfile;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProcessorPmuTest {
    @Test
    void cpuidsClassifyByArchitectureAndTheProfileDecidesForOthers() {
        assertEquals(ArchitectureProfile.A8_CLASS, ArchitectureProfile.classifyCPUID(0x41d03));
        assertEquals(ArchitectureProfile.A7_CLASS, ArchitectureProfile.classifyCPUID(0x41c07));
        assertEquals(ArchitectureProfile.M7_CLASS, ArchitectureProfile.classifyCPUID(0x41c23));
        assertEquals(ArchitectureProfile.A6_CLASS, ArchitectureProfile.classifyCPUID(0x41b76));
        // A CPUID the classifier does not know gives null rather than a default profile.
        assertNull(ArchitectureProfile.classifyCPUID(0x12001));
        // The cpuid 0x12001 does not classify on its own, so the 8r profile string decides.
        assertEquals(ArchitectureProfile.R8_CLASS, ArchitectureProfile.classify("8r", "X", new int[] { 0x12001 }));
        // Here the CPUID classifies as A8_CLASS and wins over the 7a profile string.
        assertEquals(ArchitectureProfile.A8_CLASS, ArchitectureProfile.classify("7a", "ARMv7_X", 0x41d03));
        // With no profile, two CPUIDs that classify differently, A7_CLASS and A8_CLASS, cannot be
        // settled and give UNKNOWN.
        assertEquals(ArchitectureProfile.UNKNOWN, ArchitectureProfile.classify(null, "X", new int[] { 0x41c07, 0x41d03 }));
        assertEquals(ArchitectureProfile.A8_CLASS, ProcessorPmu.mapCpuIDToArchitectureProfile(0x41d0c));
    }

    @Test
    void pmusSortByImplementerProfileAndCoreNumber() throws Exception {
        // A nested cpuid element adds a second CPUID to the same PMU. The uncore_pmu element does
        // not enter the CPUID map.
        String xml = "<pmus><pmu pmnc_name='ARMv8_Cortex_A72' core_name='Cortex-A72' cpuid='0x41d08'/>"
                + "<pmu pmnc_name='Other' core_name='Other' cpuid='0x12001'><cpuid id='0x12002'/></pmu>"
                + "<pmu pmnc_name='ARMv9_Cortex_A510' core_name='Cortex-A510' cpuid='0x41d46' profile='9a'/>"
                + "<pmu pmnc_name='ARMv8_Cortex_A53' core_name='Cortex-A53' cpuid='0x41d03'/>"
                + "<pmu pmnc_name='ARMv8_Neoverse_N1' core_name='Neoverse-N1' cpuid='0x41d0c'/>"
                + "<uncore_pmu pmnc_name='CCI_400' core_name='CCI-400'/></pmus>";
        var result = ProcessorPmu.loadPMUXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Map<Integer, ProcessorPmu> byCpuid = result.first;
        // Both CPUIDs map to the one PMU, which is why distinct() is needed before sorting below.
        assertEquals(byCpuid.get(0x12001), byCpuid.get(0x12002));
        // The second map holds uncore PMUs from pmnc_name to core_name.
        assertEquals(Map.of("CCI_400", "CCI-400"), result.second);
        List<String> order = byCpuid.values().stream().distinct().sorted().map(ProcessorPmu::getCoreName).toList();
        // Expected order: the Neoverse core first, then Cortex cores in order of core number, with
        // the 9a-profile Cortex-A510 after the A72; the PMU with the other implementer comes last.
        assertEquals(List.of("Neoverse-N1", "Cortex-A53", "Cortex-A72", "Cortex-A510", "Other"), order);
        ProcessorPmu other = byCpuid.get(0x12001);
        // The implementer code here is 0x12, the cpuid 0x12001 without its low three hex digits,
        // and it has no known name.
        assertEquals("Unknown (0x12)", other.getImplementor());
        // With true, the CPUID's hex digits are appended to the name; with false, only the
        // upper-cased core name is used, with the hyphen as an underscore.
        assertEquals("BARMAN_PROCESSOR_CPUID_OTHER_12002", other.getConstantName(true, 0x12002));
        assertEquals("BARMAN_PROCESSOR_CPUID_CORTEX_A53", byCpuid.get(0x41d03).getConstantName(false, 0x41d03));
    }
}
