/*
 * Stores and reads the bins of one timeline scale as two files: an offset index and a data file of
 * fixed-size key and value records. Writer appends each block's records and then writes the offset
 * after them, so block i spans two neighbouring offsets. The whole index is read once at
 * construction. getDataBlock then reads one block's byte range on demand, decodes it with the
 * loader and caches the result by block index.
 */
package com.belbelio.streamline.report.model.icounters.io.legacyimpl.timeline;

import com.belbelio.utils.collections.LRUCache;

import gnu.trove.map.TIntLongMap;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.file.Files;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The blocks (bins) of one timeline scale, kept in a directory: <code>data.bin</code> holds the
 * blocks one after another, each a run of records (int32 key, int64 value, little-endian), and
 * <code>index.bin</code> holds n + 1 little-endian int64 offsets into it, block i being the bytes
 * from offset i to offset i + 1. {@link Writer} writes them, the constructor and
 * {@link #getDataBlock(long)} read them.
 */
public final class IndexRecompute {
    /** Decodes one block. */
    @FunctionalInterface
    public interface IBlockLoader {
        @Nullable TIntLongMap load(byte @NonNull [] data, boolean compressed) throws IOException;
    }

    private static final String INDEX = "index.bin";
    private static final String DATA = "data.bin";

    /**
     * n + 1 offsets for n blocks; Writer writes 0 as the first.
     */
    private final long @NonNull [] offsets;
    private final @NonNull File dataFile;
    private final @NonNull IBlockLoader loader;
    /**
     * Decoded blocks by block index; a null result from the loader is cached too.
     */
    private final @NonNull LRUCache<Long, @Nullable TIntLongMap> cache;

    /**
     * @param dataPath the scale's directory
     * @param loader decodes a block's bytes (never compressed here)
     * @param cacheSize how many decoded blocks are kept
     * @throws IOException if the index cannot be read
     */
    public IndexRecompute(@NonNull File dataPath, @NonNull IBlockLoader loader, int cacheSize) throws IOException {
        // The whole index is read at once. LongBuffer.remaining counts whole 8-byte values, so
        // trailing bytes short of 8 are ignored.
        final LongBuffer index = ByteBuffer.wrap(Files.readAllBytes(new File(dataPath, INDEX).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
        this.offsets = new long[index.remaining()];
        index.get(offsets);
        this.dataFile = new File(dataPath, DATA);
        this.loader = loader;
        this.cache = new LRUCache<>(cacheSize);
    }

    /** @return the decoded block, or null when the scale has no block of that index */
    public synchronized @Nullable TIntLongMap getDataBlock(long blockIndex) throws IOException {
        // Valid indexes run from 0 to offsets.length - 2. With 3 blocks there are 4 offsets, and
        // block 3 gives 4 >= 4, so it returns null.
        if (blockIndex < 0 || blockIndex + 1 >= offsets.length) {
            return null;
        }
        // containsKey is checked rather than get's result, because a block decoded as null is
        // cached as null and must not be read from disk again.
        if (cache.containsKey(blockIndex)) {
            return cache.get(blockIndex);
        }
        // The cast is exact, because the bound check keeps blockIndex below an int array length.
        final int i = (int) blockIndex;
        // The length is the next offset minus this one: 0 for a skipped block, which is still
        // passed to the loader.
        final byte[] bytes = new byte[(int) (offsets[i + 1] - offsets[i])];
        // The file is opened for each read and closed at once. synchronized keeps the cache and
        // these reads in step across threads.
        try (RandomAccessFile in = new RandomAccessFile(dataFile, "r")) {
            in.seek(offsets[i]);
            in.readFully(bytes);
        }
        final TIntLongMap block = loader.load(bytes, false);
        cache.put(blockIndex, block);
        return block;
    }

    /**
     * Writes the blocks of one scale, in increasing block index.
     */
    public static final class Writer implements Closeable {
        private final @NonNull OutputStream index;
        private final @NonNull OutputStream data;
        private long offset;
        /**
         * Counts the blocks whose end offset has been written; this is also the index the next
         * block gets.
         */
        private long blocks;

        /** Makes the directory and starts its files. */
        public Writer(@NonNull File dataPath) throws IOException {
            if (!dataPath.isDirectory() && !dataPath.mkdirs()) {
                throw new FileNotFoundException(dataPath.getPath());
            }
            this.index = new BufferedOutputStream(new FileOutputStream(new File(dataPath, INDEX)));
            this.data = new BufferedOutputStream(new FileOutputStream(new File(dataPath, DATA)));
            // Offset 0 starts the index, so the index holds one more entry than there are blocks.
            writeLong(index, 0);
        }

        /** Adds the block of {@code blockIndex}; blocks skipped since the last one are empty. */
        public void add(long blockIndex, @NonNull TIntLongMap block) throws IOException {
            // Fills any gap with empty blocks: with blocks at 2 and blockIndex 5, blocks 2, 3 and
            // 4 end at the current offset with no bytes. A blockIndex below blocks runs no loop,
            // and the block is stored as the next one instead.
            while (blocks < blockIndex) {
                endBlock();
            }
            // 12 bytes per entry, a 4-byte key and an 8-byte value in little-endian order, written
            // in the map's iteration order.
            final ByteBuffer bytes = ByteBuffer.allocate(block.size() * (Integer.BYTES + Long.BYTES))
                    .order(ByteOrder.LITTLE_ENDIAN);
            block.forEachEntry((key, value) -> {
                bytes.putInt(key).putLong(value);
                return true;
            });
            data.write(bytes.array());
            // capacity equals the bytes written, because the buffer is sized exactly for the
            // entries.
            offset += bytes.capacity();
            endBlock();
        }

        @Override
        public void close() throws IOException {
            // The finally block closes the data file even if closing the index throws.
            try {
                index.close();
            } finally {
                data.close();
            }
        }

        private void endBlock() throws IOException {
            blocks++;
            writeLong(index, offset);
        }

        private static void writeLong(@NonNull OutputStream out, long value) throws IOException {
            out.write(ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array());
        }
    }
}
