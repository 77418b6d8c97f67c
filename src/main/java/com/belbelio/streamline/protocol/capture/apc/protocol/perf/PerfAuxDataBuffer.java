/*
 * Stores one CPU's aux data in a file that it empties on opening. Each write appends its bytes and
 * indexes them by their offset in the aux stream. A read stitches a range back together from the
 * indexed chunks, and gives null when any byte of that range was never written.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.perf;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The aux data of one CPU in a file: chunks are appended as they arrive, and an index maps each
 * chunk's offset in the aux stream to its place in the file, so gaps in the stream are known.
 */
public final class PerfAuxDataBuffer implements IPerfAuxDataBufferReader, IPerfAuxDataBufferWriter, Closeable {
    private final @NonNull RandomAccessFile file;
    /**
     * Aux stream offset of a chunk to its file position and length.
     */
    private final @NonNull TreeMap<Long, long[]> chunks = new TreeMap<>();

    public PerfAuxDataBuffer(@NonNull File dataFile) throws IOException {
        file = new RandomAccessFile(dataFile, "rw");
        file.setLength(0);
    }

    @Override
    public void write(long offset, byte @NonNull [] data) throws IOException {
        // Appending at the end leaves earlier chunks in place, so their recorded positions stay
        // valid. A second write at the same offset replaces only the index entry.
        final long position = file.length();
        file.seek(position);
        file.write(data);
        chunks.put(offset, new long[] { position, data.length });
    }

    @Override
    public @Nullable InputStream read(long offset, long size) throws IOException {
        final byte[] result = new byte[Math.toIntExact(size)];
        int done = 0;
        while (done < result.length) {
            final long wanted = offset + done;
            // Each step takes the chunk that starts at or before the wanted offset; if that chunk
            // ends before the offset, there is a gap. Example: with chunks at 0 (100 bytes) and at
            // 100 (50 bytes), read(80, 40) copies 20 bytes from the first chunk and 20 from the
            // second.
            final Map.Entry<Long, long[]> chunk = chunks.floorEntry(wanted);
            final long skip = (chunk != null) ? wanted - chunk.getKey() : 0;
            if ((chunk == null) || (skip >= chunk.getValue()[1])) {
                return null;
            }
            final int length = (int) Math.min(chunk.getValue()[1] - skip, result.length - done);
            file.seek(chunk.getValue()[0] + skip);
            file.readFully(result, done, length);
            done += length;
        }
        return new ByteArrayInputStream(result);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
