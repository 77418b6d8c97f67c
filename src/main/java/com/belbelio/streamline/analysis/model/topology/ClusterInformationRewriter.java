/*
 * Renumbers the CPU clusters of a capture so that cluster ids follow CPU order. It rewrites each
 * counter record's cluster to match and writes name variables for the new clusters. The single
 * entry point sorts the CPUs and maps each old cluster index to a new id in order of first
 * appearance. It drops the clustering when it is trivial, then updates the records in place and
 * hands the resulting XmlClustersInfo to VariableReplacer for output.
 */
package com.belbelio.streamline.analysis.model.topology;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.report.model.VariableReplacer;
import com.belbelio.streamline.report.model.pe.ProcessingElementDescriptor;
import com.belbelio.streamline.report.model.topology.IClustersInfo;
import com.belbelio.streamline.report.model.topology.XmlClustersInfo;
import com.belbelio.utils.collections.Pair;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Numbers a capture's CPU clusters in the order of the CPUs, and writes their name variables.
 */
public final class ClusterInformationRewriter {
    private ClusterInformationRewriter() {
    }

    /**
     * Sorts the CPUs that have a descriptor by VM and number. The original clusters give the
     * cluster of the CPU at each position of that list; the clusters met are numbered again from 0
     * in the order of their first CPU, and the counter records' clusters follow the new numbers (a
     * record of a cluster no CPU has loses its cluster). Fewer than two clusters make no clusters,
     * unless alwaysSupportMultipleClusterRewrite keeps a single one too. Writes the clusters' name
     * variables to out through {@link VariableReplacer}, then closes it.
     *
     * @return the sorted CPUs, and the new clusters by position in that list
     */
    public static @NonNull Pair<@NonNull List<@NonNull ProcessingElementReference>, @NonNull XmlClustersInfo> write(
            @NonNull OutputStream out, @NonNull List<@NonNull CounterRecord> counterRecords,
            boolean alwaysSupportMultipleClusterRewrite, @NonNull IClustersInfo original,
            @NonNull ProcessingElementReferenceSet peReferenceSet,
            @NonNull Map<@NonNull ProcessingElementReference, @NonNull ProcessingElementDescriptor> peProps)
            throws IOException {
        // The try-with-resources closes out on every exit, including when a write throws, so
        // callers must not use the stream afterwards.
        try (OutputStream output = out) {
            // Every key left after the filter is a CPU, so the natural order reduces to VM then
            // device number. Each key is then swapped for the shared instance from peReferenceSet,
            // so the returned list holds those instances.
            final List<@NonNull ProcessingElementReference> cpus = peProps.keySet().stream()
                    .filter(pe -> pe.deviceType == DeviceType.CPU).sorted()
                    .map(pe -> peReferenceSet.get(pe.deviceType, pe.vmUID, pe.deviceNumber))
                    .collect(Collectors.toList());
            // newIds maps an original cluster index to its new id. names maps a new id to its
            // name, and cpuClusters maps a CPU's position in cpus to its new id.
            final TIntIntMap newIds = new TIntIntHashMap();
            final TIntObjectMap<String> names = new TIntObjectHashMap<>();
            final TIntIntMap cpuClusters = new TIntIntHashMap();
            if (original.hasClusters()) {
                for (int i = 0; i < cpus.size(); ++i) {
                    final int cluster = original.getClusterIndex(i);
                    // A cluster is numbered only at its first CPU, taking the count of clusters
                    // seen so far. For example, original indices 2, 2, 0, 0 give newIds {2→0, 0→1}
                    // and cpuClusters {0→0, 1→0, 2→1, 3→1}.
                    if (!newIds.containsKey(cluster)) {
                        newIds.put(cluster, newIds.size());
                        // The name stored under the new id is the one the original gives the old
                        // index, so each name stays with its cluster.
                        names.put(newIds.get(cluster), original.getClusterNames().get(cluster));
                    }
                    cpuClusters.put(i, newIds.get(cluster));
                }
            }
            // With one cluster or none, including when the original has no clusters, all three
            // maps are emptied. This must come before the record loop so that records follow the
            // final mapping.
            if (newIds.size() < 2 && !alwaysSupportMultipleClusterRewrite) {
                newIds.clear();
                names.clear();
                cpuClusters.clear();
            }
            // Records are changed in place. When the maps were emptied, every record that had a
            // cluster ends with null, and records without one keep null.
            for (CounterRecord record : counterRecords) {
                final Integer cluster = record.getCluster();
                if (cluster != null) {
                    record.setCluster(newIds.containsKey(cluster.intValue())
                            ? Integer.valueOf(newIds.get(cluster.intValue())) : null);
                }
            }
            final XmlClustersInfo result = new XmlClustersInfo(names, cpuClusters);
            final VariableReplacer variables = new VariableReplacer();
            // The variables are created from the same result that is returned, so the written
            // names match the new ids.
            variables.createClusterVariables(result);
            variables.writeXML(output);
            return new Pair<>(cpus, result);
        }
    }
}
