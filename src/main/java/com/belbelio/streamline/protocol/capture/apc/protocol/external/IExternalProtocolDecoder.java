/*
 * A decoder is fed one external channel's messages in capture order, says whether they may be
 * timestamp-ordered first, and is closed when done.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import java.io.Closeable;
import java.io.IOException;

/**
 * Decodes the messages of one external channel, in the order they were captured.
 */
public interface IExternalProtocolDecoder extends Closeable {
    void process(byte[] data) throws IOException;

    /**
     * @return true when the channel's messages may be put in timestamp order before decoding
     */
    boolean reorderable();
}
