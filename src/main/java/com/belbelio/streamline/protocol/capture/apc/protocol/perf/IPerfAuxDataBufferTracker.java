/*
 * Looks up, per VM and CPU, the aux data buffer, as a writer for arriving data and as a reader for
 * reading it back; the tracker is closed when done.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.perf;

import java.io.Closeable;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Hands out the aux data buffer of each VM and CPU.
 */
public interface IPerfAuxDataBufferTracker extends Closeable {
    @NonNull
    IPerfAuxDataBufferReader getPerfAuxBufferReader(long vmUID, int cpu) throws IOException;

    @NonNull
    IPerfAuxDataBufferWriter getPerfAuxBufferWriter(long vmUID, int cpu) throws IOException;
}
