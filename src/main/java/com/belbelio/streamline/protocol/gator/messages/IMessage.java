/*
 * Lets a frame object hand back the codec that writes it.
 */
package com.belbelio.streamline.protocol.gator.messages;

/**
 * A frame that knows the codec that reads and writes it.
 */
public interface IMessage<C extends IMessageCodec<?, ?, ?>> {
    C getCodec();
}
