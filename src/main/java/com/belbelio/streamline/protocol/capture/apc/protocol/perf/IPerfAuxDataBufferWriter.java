package com.belbelio.streamline.protocol.capture.apc.protocol.perf;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Keeps the aux data of one CPU as it arrives.
 */
public interface IPerfAuxDataBufferWriter {
    /**
     * Stores data as the bytes at offset in the aux stream.
     */
    void write(long offset, byte @NonNull [] data) throws IOException;
}
