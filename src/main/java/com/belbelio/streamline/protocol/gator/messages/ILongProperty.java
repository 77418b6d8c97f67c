/*
 * Reads or writes one long field at the stream's current position, in whatever wire form the
 * implementation picks.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;

import java.io.IOException;

/**
 * A long field of a frame.
 */
public interface ILongProperty {
    long read(IAPCByteReader stream) throws IOException;

    void write(IAPCByteWriter stream, long value) throws IOException;
}
