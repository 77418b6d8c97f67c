/*
 * Checks that ClusterInformationRewriter.write renumbers clusters in order of their lowest CPU and
 * moves counter records to the new numbers. It also checks that the cluster names are written as
 * variables that VariableReplacer reads back from the same directory.
 */
package com.belbelio.streamline.analysis.model.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.report.model.VariableReplacer;
import com.belbelio.streamline.report.model.pe.ProcessingElementDescriptor;
import com.belbelio.streamline.report.model.topology.XmlClustersInfo;
import com.belbelio.utils.collections.Pair;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClusterInformationRewriterTest {
    @Test
    void clustersAreNumberedInCpuOrderAndRecordsFollow(@TempDir File dir) throws Exception {
        final ProcessingElementReferenceSet peSet = new ProcessingElementReferenceSet();
        final Map<ProcessingElementReference, ProcessingElementDescriptor> peProps = new HashMap<>();
        // Descriptors are added from CPU 3 down, so an ordered result cannot come from insertion
        // order.
        for (int cpu = 3; cpu >= 0; --cpu) {
            peProps.put(peSet.get(DeviceType.CPU, 0, cpu), new ProcessingElementDescriptor(cpu, "core"));
        }
        // CPUs 0 and 1 are in cluster 1, CPUs 2 and 3 in cluster 0.
        final TIntObjectHashMap<String> names = new TIntObjectHashMap<>();
        names.put(0, "Big");
        names.put(1, "Little");
        final XmlClustersInfo original = new XmlClustersInfo(names,
                new TIntIntHashMap(new int[] { 0, 1, 2, 3 }, new int[] { 1, 1, 0, 0 }));
        final CounterRecord bigCycles = new CounterRecord("c", "T", "Cycles", "", null);
        // The record belongs to the original cluster 0, "Big", which holds CPUs 2 and 3.
        bigCycles.setCluster(0);

        final Pair<List<ProcessingElementReference>, XmlClustersInfo> result = ClusterInformationRewriter.write(
                VariableReplacer.getOutPutStream(dir), List.of(bigCycles), false, original, peSet, peProps);

        assertEquals(List.of(0, 1, 2, 3), result.first.stream().map(pe -> pe.deviceNumber).toList());
        // Old cluster 1 holds CPU 0, so it becomes 0, and old cluster 0 becomes 1.
        assertEquals(List.of(0, 0, 1, 1), List.of(result.second.getClusterIndex(0), result.second.getClusterIndex(1),
                result.second.getClusterIndex(2), result.second.getClusterIndex(3)));
        // The record follows "Big" to its new number.
        assertEquals(1, bigCycles.getCluster());
        final VariableReplacer variables = new VariableReplacer();
        variables.readXML(dir);
        // cluster_1 now names Big, and cluster_suffix_0 gives Little, the cluster of CPUs 0 and 1.
        assertEquals("Big Little", variables.replace("&cluster_1; &cluster_suffix_0;"));
    }
}
