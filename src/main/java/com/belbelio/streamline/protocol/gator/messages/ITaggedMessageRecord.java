/*
 * Lets a record of a tagged list hand back its codec, and through it its tag.
 */
package com.belbelio.streamline.protocol.gator.messages;

/**
 * A record of a tagged list; its codec gives the tag.
 */
public interface ITaggedMessageRecord<T, X> {
    ITaggedMessageRecordCodec<T, X> getCodec();
}
