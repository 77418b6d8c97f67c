/*
 * Lets a record of an untagged list hand back its codec.
 */
package com.belbelio.streamline.protocol.gator.messages;

/**
 * A record of an untagged list.
 */
public interface IMessageRecord<T, X> {
    IMessageRecordCodec<T, X> getCodec();
}
