/*
 * Reads or writes one tagged record body; decode gets the tag that was already read, and encode
 * returns the tag for the body it wrote.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;

import java.io.IOException;

/**
 * Reads and writes the body of one kind of tagged record; {@link #token()} is its tag.
 */
public interface ITaggedMessageRecordCodec<T, X> {
    T decode(int token, X context, IAPCByteReader stream) throws IOException;

    int encode(T message, X context, IAPCByteWriter stream) throws IOException;

    int token();
}
