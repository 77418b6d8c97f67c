/*
 * Codec contract for a whole frame body: decode pushes what it reads to a consumer instead of
 * returning a frame, and encode writes the body and gives back the tag.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;

import java.io.IOException;

/**
 * Reads a frame body into a consumer, and writes a frame body. M is the frame, K the consumer and X
 * the codec context.
 */
public interface IMessageCodec<M, K, X> {
    void decode(int token, X context, IAPCByteReader stream, K consumer) throws IOException;

    /**
     * @return the token that tags the written frame
     */
    int encode(M message, X context, IAPCByteWriter stream) throws IOException;

    int token();
}
