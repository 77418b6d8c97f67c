/*
 * Receives the CAM views and their tracks. A track names its view by view UID and its parent by
 * track UID.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two.cam;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Takes the views and tracks of the custom activity maps (CAM) of one VM.
 */
public interface ICAMViewTracker {
    void camTrack(int viewUID, int parentTrack, int trackUID, @NonNull String name);

    void camView(int viewUID, @NonNull String name);
}
