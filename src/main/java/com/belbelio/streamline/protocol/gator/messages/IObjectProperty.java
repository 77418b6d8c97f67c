/*
 * Reads or writes one object-valued field at the stream's current position; the annotations
 * declare that read returns no null and write takes no null.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A field of a frame that reads as an object.
 */
public interface IObjectProperty<T> {
    @NonNull
    T read(IAPCByteReader stream) throws IOException;

    void write(IAPCByteWriter stream, @NonNull T value) throws IOException;
}
