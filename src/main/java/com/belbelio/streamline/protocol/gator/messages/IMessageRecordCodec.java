/*
 * Reads or writes one record body with no tag before it; decode returns the record, so the caller
 * decides where it goes.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;

import java.io.IOException;

/**
 * Reads and writes the body of an untagged record.
 */
public interface IMessageRecordCodec<T, X> {
    T decode(X context, IAPCByteReader stream) throws IOException;

    void encode(T message, X context, IAPCByteWriter stream) throws IOException;
}
