package com.belbelio.streamline.protocol.capture.apc.protocol.perf;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads back the aux data of one CPU by its offset in the aux stream.
 */
public interface IPerfAuxDataBufferReader {
    /**
     * @return the size bytes from offset, or null when some of them were never received
     */
    @Nullable
    InputStream read(long offset, long size) throws IOException;
}
