/*
 * Extends the read-only perf state with the calls that fill it while the capture is read:
 * attributes are added by key, ids are mapped to keys, and tracepoint formats are stored.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.perf;

import com.belbelio.streamline.ftrace.TracepointFormat;
import com.belbelio.streamline.perf.records.EventAttribute;

import gnu.trove.map.TIntObjectMap;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The perf state of a VM, filled while the capture is read.
 */
public interface IPerfProtocolStateTracker extends IPerfProtocolState {
    @NonNull
    TIntObjectMap<EventAttribute> getAllPerfEventAttributesByKey();

    void addPerfEventAttributeByKey(int key, @NonNull EventAttribute attribute);

    void addPerfEventAttributeIdToKeyMapping(long id, int key);

    /**
     * Keeps the format under its ID.
     */
    void addTracepointFormat(@NonNull TracepointFormat format);
}
