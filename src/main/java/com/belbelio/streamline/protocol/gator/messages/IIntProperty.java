/*
 * Reads or writes one int field at the stream's current position; each implementation picks the
 * wire form, such as fixed little-endian or packed.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;

import java.io.IOException;

/**
 * An int field of a frame.
 */
public interface IIntProperty {
    int read(IAPCByteReader stream) throws IOException;

    void write(IAPCByteWriter stream, int value) throws IOException;
}
