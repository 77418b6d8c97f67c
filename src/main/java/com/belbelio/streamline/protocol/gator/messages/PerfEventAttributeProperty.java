/*
 * Bridges EventAttribute to the frame stream: reading hands the reader straight to the
 * EventAttribute constructor, and writing lets the attribute drive an adapter that turns each int
 * and long it emits into little-endian bytes.
 */
package com.belbelio.streamline.protocol.gator.messages;

import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A Linux perf_event_attr, little-endian, as long as its own size field says.
 */
public final class PerfEventAttributeProperty implements IObjectProperty<EventAttribute> {
    public PerfEventAttributeProperty(@NonNull String name) {
    }

    @Override
    public @NonNull EventAttribute read(IAPCByteReader stream) throws IOException {
        return new EventAttribute(stream);
    }

    @Override
    public void write(IAPCByteWriter stream, @NonNull EventAttribute value) throws IOException {
        // Every int becomes four bytes and every long eight, in the order the attribute makes the
        // calls, so the layout is whatever EventAttribute.write produces.
        value.write(new EventAttribute.IDataOutput() {
            @Override
            public void writeInt(int intValue) throws IOException {
                stream.writeLEInt(intValue);
            }

            @Override
            public void writeLong(long longValue) throws IOException {
                stream.writeLELong(longValue);
            }
        });
    }
}
