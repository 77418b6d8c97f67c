/*
 * Looks up display names for cluster ids in the PMU catalogue, first as a processor PMU and then
 * as an uncore PMU.
 */
package com.belbelio.streamline.common.utility;

import com.belbelio.streamline.common.xml.pmus.EventsAndPmusXml;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** Turns the raw name of a cluster (a PMU id) into the name of its processor, e.g. "Cortex-A53". */
public final class ClusterNameUtils {
    private ClusterNameUtils() {
    }

    /** The core name of the built-in PMU or uncore PMU named {@code raw}; null when none is known */
    public static @Nullable String getPrettyName(@NonNull String raw) {
        ProcessorPmu pmu = EventsAndPmusXml.getPmuByName(raw);
        // A processor PMU match wins; the uncore table is consulted only when there is none.
        return (pmu != null) ? pmu.getCoreName() : EventsAndPmusXml.BUILT_IN_ID_TO_UNCORE_NAME.get(raw);
    }

    /**
     * @param rawIfUnknown whether an unknown name is returned as it is, rather than null
     */
    public static @Nullable String getPrettyName(@NonNull String raw, boolean rawIfUnknown) {
        String pretty = getPrettyName(raw);
        // The flag only matters for unknown names: getPrettyName("foo", true) gives "foo", while a
        // known name gives its pretty form either way.
        return (pretty == null && rawIfUnknown) ? raw : pretty;
    }
}
