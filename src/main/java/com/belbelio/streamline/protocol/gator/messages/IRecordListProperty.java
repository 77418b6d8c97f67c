/*
 * Contract for a list of untagged records with no count: stream hands each record to the consumer
 * as soon as it is decoded, and write puts the records one after another.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;
import com.belbelio.utils.function.IThrowingConsumer;

import java.io.IOException;
import java.util.List;

/**
 * A list of untagged records that runs to the end of the frame.
 */
public interface IRecordListProperty<R, X> {
    void stream(X context, IAPCByteReader stream, IThrowingConsumer<? super R, IOException> consumer)
            throws IOException;

    void write(X context, IAPCByteWriter stream, List<? extends R> records) throws IOException;
}
