/*
 * Read side of the frame index that pass one builds, queried by the import once scanning is over.
 */
package com.belbelio.streamline.protocol.capture.apc.index;

import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.ExternalProtocolChannel;

import java.io.IOException;
import java.util.List;
import java.util.SortedMap;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The frames of a capture in time order, and the external messages of each channel.
 */
public interface IAPCFrameAddressIndex {
    /**
     * Keys are sorted channels; each list holds that channel's message addresses.
     */
    @NonNull
    SortedMap<ExternalProtocolChannel, List<APCFrameAddress>> createExternalMessages();

    @NonNull
    List<APCFrameAddressWithVmUIDAndTimestamp> createIndex() throws IOException;
}
