/*
 * Interns processing element references so that equal elements share one object.
 */
package com.belbelio.streamline.common.model.topology;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.NonNull;

/** Hands out one shared {@link ProcessingElementReference} per device type, VM and number. */
public final class ProcessingElementReferenceSet {
    private final @NonNull Map<ProcessingElementReference, ProcessingElementReference> references = new ConcurrentHashMap<>();

    /** The reference for the given element, the same instance on every call */
    public @NonNull ProcessingElementReference get(@NonNull DeviceType deviceType, long vmUID, int deviceNumber) {
        ProcessingElementReference key = ProcessingElementReference.create(deviceType, vmUID, deviceNumber);
        // The first key created for an element is stored and returned on every later call.
        // ConcurrentHashMap makes concurrent callers agree on it, and nothing is ever removed.
        return references.computeIfAbsent(key, k -> k);
    }
}
