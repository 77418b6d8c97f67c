/*
 * Hands out one lazily created on-disk aux data buffer for each pair of virtual machine id and
 * CPU, stored as outputDirectory/<vmUID>/<cpu>.dat. Readers and writers for the same pair get the
 * same PerfAuxDataBuffer instance from a single map. close closes every buffer created so far.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.perf;

import com.belbelio.utils.MapUtils;
import com.belbelio.utils.function.Throwing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public final class PerfAuxDataBufferTracker implements IPerfAuxDataBufferTracker {
    /**
     * Map key that pairs a VM id with a CPU. Value equality lets a freshly built Key find an
     * existing entry.
     */
    private static final class Key {
        public final long vmUID;
        public final int cpu;

        public Key(long vmUID, int cpu) {
            this.vmUID = vmUID;
            this.cpu = cpu;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj instanceof Key) {
                Key other = (Key) obj;
                return vmUID == other.vmUID && cpu == other.cpu;
            } else
                return false;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(vmUID) * 31 + Integer.hashCode(cpu);
        }
    }

    /**
     * Owns every buffer created. Entries are never removed, so each buffer stays open until close.
     */
    private final @NonNull Map<@NonNull Key, @NonNull PerfAuxDataBuffer> buffers = new HashMap<>();
    private final @NonNull File outputDirectory;

    public PerfAuxDataBufferTracker(@NonNull File outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    @Override
    public void close() throws IOException {
        // Closes every buffer handed out by either getter, since readers and writers share the
        // same instances.
        Throwing.closeAll(buffers.values());
    }

    @Override
    public @NonNull IPerfAuxDataBufferReader getPerfAuxBufferReader(long vmUID, int cpu) throws IOException {
        return getBuffer(vmUID, cpu);
    }

    @Override
    public @NonNull IPerfAuxDataBufferWriter getPerfAuxBufferWriter(long vmUID, int cpu) throws IOException {
        return getBuffer(vmUID, cpu);
    }

    private @NonNull PerfAuxDataBuffer createBuffer(@NonNull Key key) throws IOException {
        final File parentDir = new File(outputDirectory, String.valueOf(key.vmUID));
        final File dataFile = new File(parentDir, String.format("%d.dat", key.cpu));
        // Ensure the parent exists
        if (!(parentDir.mkdirs() || parentDir.isDirectory())) {
            throw new FileNotFoundException(parentDir.getAbsolutePath());
        }
        return new PerfAuxDataBuffer(dataFile);
    }

    private @NonNull PerfAuxDataBuffer getBuffer(long vmUID, int cpu) throws IOException {
        Key key = new Key(vmUID, cpu);
        // A later call with the same vmUID and cpu gets the buffer stored by the first call rather
        // than opening the file again.
        return MapUtils.computeIfAbsentThrows(buffers, key, this::createBuffer);
    }
}
