/*
 * Answers cluster questions from the data GatorClusters holds, given as maps or read from a
 * directory, where a CPU is named by its position in the sorted CPU list. Cluster ids map to
 * stored names, which are replaced by a pretty name when ClusterNameUtils knows one.
 */
package com.belbelio.streamline.report.model.topology;

import com.belbelio.streamline.common.utility.ClusterNameUtils;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The clusters of {@link GatorClusters} (clusters.xml), where the CPU ids are the positions in the
 * sorted CPU list.
 */
public class XmlClustersInfo extends GatorClusters implements IClustersInfo {

	/**
	 * @param clusterNames the cluster names by cluster id
	 * @param cpuClusterIds the cluster id by position in the sorted CPU list
	 */
	public XmlClustersInfo(@NonNull TIntObjectMap<String> clusterNames, @NonNull TIntIntMap cpuClusterIds) {
		super(clusterNames, cpuClusterIds);
	}

	/**
	 * @param dir the directory holding clusters.xml
	 * @throws IOException if the file cannot be found or read
	 */
	public XmlClustersInfo(File dir) throws IOException {
		super(dir);
	}

	@Override
	public boolean hasClusters() {
		// True as soon as one cluster name is stored, whatever the CPU map holds.
		return !getClusterNames().isEmpty();
	}

	@Override
	public int getClusterIndex(int indexInSortedCpuList) {
		// A position absent from the map yields the map's no-entry value rather than an error.
		return getCpuClusterIds().get(indexInSortedCpuList);
	}

	/** The core name of the cluster's PMU where one is known, else the name as stored. */
	@Override
	public @Nullable String getClusterHumanName(int clusterId) {
		String name = getClusterNames().get(clusterId);
		if (name == null) {
			return null;
		}
		String pretty = ClusterNameUtils.getPrettyName(name);
		return pretty != null ? pretty : name;
	}
}
