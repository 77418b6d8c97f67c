/*
 * An immutable pair of an int key and a string id describing one SPE in a capture.
 */
package com.belbelio.streamline.common.model.counters;

import org.eclipse.jdt.annotation.NonNull;

/** The SPE of one capture: the key its data is sent under, and the id of the SPE target description. */
public class SpeCaptureRecord {
    private final int key;
    private final @NonNull String id;

    public SpeCaptureRecord(int key, @NonNull String id) {
        this.key = key;
        this.id = id;
    }

    public int getKey() {
        return key;
    }

    /** The id of the {@code SpeTargetDescription} of the SPE captured */
    public @NonNull String getId() {
        return id;
    }

    @Override
    public String toString() {
        // For example, key 3 and id "x" print as "3 (x)".
        return key + " (" + id + ")";
    }
}
