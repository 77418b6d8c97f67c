package com.belbelio.streamline.report.model.topology;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.ClusterNameUtils;
import com.belbelio.streamline.common.utility.io.CommonFileUtils;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.utils.NullChecking;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Represents the clusters in the gator capture files.
 */
public class GatorClusters {
	/** The file name to use for the clusters. */
	public static final String CLUSTERS_FILE = "clusters.xml"; //$NON-NLS-1$

	/** Marks the root tag for the file, containing a list of cluster and cpu tags. */
	public static final String TAG_CLUSTERS = "clusters"; //$NON-NLS-1$

	/** Marks a cluster in the list. */
	public static final String TAG_CLUSTER = "cluster"; //$NON-NLS-1$

	/** Marks a cpu in the list. */
	public static final String TAG_CPU = "cpu"; //$NON-NLS-1$

	/** Attribute for cluster and cpu tags. */
	private static final String ATTR_ID = "id"; //$NON-NLS-1$

	/** Attribute for cpu tag. */
	private static final String ATTR_CLUSTER = "cluster"; //$NON-NLS-1$

	/** Attribute for cluster tag. */
	private static final String ATTR_NAME = "name"; //$NON-NLS-1$

	private final @NonNull TIntObjectMap<String> mClusterNames;
	private final @NonNull TIntIntMap mCpuClusterIds;

	/**
	 * Writes out the clusters.xml file from the specified data.
	 *
	 * @param directory the directory to create the clusters.xml file in.
	 * @param clusterNames a map of cluster ids to cluster names.
	 * @param cpuClusterIds a map of cpu ids to cluster ids.
	 */
	public static void writeXml(@NonNull File directory, @NonNull TIntObjectMap<String> clusterNames,
			@NonNull TIntIntMap cpuClusterIds) {
		// Failures are logged, not thrown, so the caller cannot tell whether the file was written.
		try (XMLGenerator xml = XMLGenerator.create(new File(directory, CLUSTERS_FILE))) {
			xml.startDocument();
			xml.startTag(TAG_CLUSTERS);

			// All clusters are written before all cpus. The reader accepts the two tags in any
			// order.
			for (int id: clusterNames.keys()) {
				xml.startEmptyTag(TAG_CLUSTER);
				xml.addAttribute(ATTR_ID, id);
				String name = NullChecking.neverNull(clusterNames.get(id));
				// Write the pretty name where one is known, otherwise the name as given
				String xmlName = NullChecking.neverNullOr(ClusterNameUtils.getPrettyName(name), name);
				xml.addAttribute(ATTR_NAME, xmlName);
			}
			for (int id: cpuClusterIds.keys()) {
				xml.startEmptyTag(TAG_CPU);
				xml.addAttribute(ATTR_ID, id);
				// The cluster id is written as stored. It is not checked against clusterNames.
				xml.addAttribute(ATTR_CLUSTER, cpuClusterIds.get(id));
			}

			xml.endTag();
			xml.endDocument();
		} catch (IOException e) {
			CommonPlugin.error(e);
		}
	}

	/**
	 * Creates a new instance with no clusters.
	 */
	public GatorClusters() {
		this.mClusterNames = new TIntObjectHashMap<>();
		this.mCpuClusterIds = new TIntIntHashMap();
	}

	/**
	 * Creates a new instance by reading in the clusters file from the directory.
	 *
	 * @param file the directory containing the clusters.xml file.
	 * @throws IOException if the clusters file cannot be found or read.
	 */
	public GatorClusters(File file) throws IOException {
		XMLParser in = null;
		mClusterNames = new TIntObjectHashMap<>();
		mCpuClusterIds = new TIntIntHashMap();

		File clustersFile = new File(file, CLUSTERS_FILE);
		clustersFile = CommonFileUtils.getFile(clustersFile);

		// This stream is opened only so that a missing file raises FileNotFoundException, an
		// IOException, to the caller. The data is read through the parser.
		try (InputStream stream = new FileInputStream(clustersFile)) {
			try {
				in = XMLParser.create(clustersFile);
				String tag;
				while ((tag = in.nextTag()) != null) {
					// Only cluster and cpu tags directly under the clusters tag are used.
					// Everything else is skipped.
					if (TAG_CLUSTERS.equals(tag)) {
						String marker = in.getMarker();
						while ((tag = in.nextTag(marker)) != null) {
							switch (tag) {
							case TAG_CLUSTER:
								tagCluster(in);
								break;
							case TAG_CPU:
								tagCpu(in);
								break;
							default:
								in.skip();
								break;
							}
						}
					} else {
						in.skip();
					}
				}
			} finally {
				CommonFileUtils.ignoredClose(in);
			}
		}
	}

	/**
	 * Creates a new instance from the specified data.
	 *
	 * @param clusterNames a map between cluster ids and the corresponding
	 * names of the clusters
	 * @param cpuClusterIds a map between cpu ids and the corresponding cluster ids
	 */
	public GatorClusters(@NonNull TIntObjectMap<String> clusterNames, @NonNull TIntIntMap cpuClusterIds) {
		// The maps are stored, not copied. Later changes by the caller show through the getters
		// and write.
		this.mClusterNames = clusterNames;
		this.mCpuClusterIds = cpuClusterIds;
	}

	/**
	 * Gets a map between cluster ids and the corresponding names of the clusters.
	 *
	 * @return the map of cluster ids to names.
	 */
	public @NonNull TIntObjectMap<String> getClusterNames() {
		// This is the live map, so changes to it change this instance.
		return this.mClusterNames;
	}

	/**
	 * Gets a map between cpu ids and the corresponding cluster ids.
	 *
	 * @return the map of cpu ids to cluster ids.
	 */
	public @NonNull TIntIntMap getCpuClusterIds() {
		return this.mCpuClusterIds;
	}

	/**
	 * Reads cluster data from within a cluster tag.
	 *
	 * @param in the parser reading the data file.
	 */
	public void tagCluster(XMLParser in) {
		// A missing id reads as -1, so it fails the check below together with any negative id. A
		// repeated id overwrites the earlier name.
		int id = in.getIntegerAttribute(ATTR_ID, -1);
		String name = in.getAttribute(ATTR_NAME);
		if ((id >= 0) && (name != null)) {
			mClusterNames.put(id, name);
		}
	}

	/**
	 * Reads cpu data from within a cpu tag.
	 *
	 * @param in the parser reading the data file.
	 */
	public void tagCpu(XMLParser in) {
		int id = in.getIntegerAttribute(ATTR_ID, -1);
		// A missing attribute reads as -1 and drops the entry. A cpu whose cluster has no cluster
		// tag is still kept.
		int cluster = in.getIntegerAttribute(ATTR_CLUSTER, -1);
		if ((id >= 0) && (cluster >= 0)) {
			mCpuClusterIds.put(id, cluster);
		}
	}

	/**
	 * Write this gator cluster to the given folder.
	 *
	 * @param folder the location to write into to.
	 */
	public void write(@NonNull File folder) {
		writeXml(folder, mClusterNames, mCpuClusterIds);
	}
}
