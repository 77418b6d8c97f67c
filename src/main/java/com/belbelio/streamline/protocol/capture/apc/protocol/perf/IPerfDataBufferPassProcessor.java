package com.belbelio.streamline.protocol.capture.apc.protocol.perf;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Decodes perf data buffers into calls on a consumer.
 */
public interface IPerfDataBufferPassProcessor {
    /**
     * Decodes the perf ring-buffer records of one buffer of one CPU, in order.
     */
    <T> void process(T userData, int cpu, byte @NonNull [] data, @NonNull IPerfDataBufferEventConsumer<T> consumer)
            throws IOException;
}
