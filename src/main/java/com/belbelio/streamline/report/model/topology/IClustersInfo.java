package com.belbelio.streamline.report.model.topology;

import gnu.trove.map.TIntObjectMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The CPU clusters of a capture: their names, and the cluster of each CPU.
 */
public interface IClustersInfo {

	/** @return the cluster names by cluster id */
	@NonNull TIntObjectMap<String> getClusterNames();

	/** @return whether there is at least one cluster */
	boolean hasClusters();

	/**
	 * @param indexInSortedCpuList the position of a CPU in the sorted CPU list
	 * @return the id of that CPU's cluster
	 */
	int getClusterIndex(int indexInSortedCpuList);

	/** @return the processor name of a cluster, or null when the cluster has no name */
	@Nullable String getClusterHumanName(int clusterId);
}
