/*
 * Gives the v22 codecs what they can't read from the current frame: the protocol version number
 * and perf event attributes looked up by key.
 */
package com.belbelio.streamline.protocol.gator.v22;

import com.belbelio.streamline.perf.records.EventAttribute;

import org.eclipse.jdt.annotation.Nullable;

/**
 * What the v22 codecs need to know of the capture read so far.
 */
public interface IMessageCodecContextV22 {
    int getProtocolVersionNo();

    /**
     * @return the attribute that an earlier perf event attribute record gave this key, or null
     */
    @Nullable
    EventAttribute getPerfEventAttributeByKey(int key);
}
