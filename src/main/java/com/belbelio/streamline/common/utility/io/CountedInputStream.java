/*
 * Wraps a file's input stream so that every byte read or skipped raises a counter, which is
 * reported as progress against the file length taken when the stream was opened. Mark and reset
 * save and restore the counter together with the stream position, so the reported progress stays
 * in step with where reading really is.
 */
package com.belbelio.streamline.common.utility.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Reads a file, counting the bytes read so far; its progress is that count out of the file's length.
 */
public class CountedInputStream extends FilterInputStream implements IProgressTracker.IProgressProvider {
    private final long length;
    private long count;
    private long mark;

    /** @throws FileNotFoundException if the file cannot be opened */
    public CountedInputStream(@NonNull File file) throws FileNotFoundException {
        super(new FileInputStream(file));
        // The length is read once here; if the file grows or shrinks later the total stays as it
        // was, and File.length gives 0 where it cannot tell.
        this.length = file.length();
    }

    @Override
    public int read() throws IOException {
        final int result = super.read();
        // A result of -1 marks the end of the stream and must not be counted as a byte.
        if (result >= 0) {
            count++;
        }
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        final int result = super.read(b, off, len);
        // Only a positive result is added: -1 at the end of the stream and 0 for a zero-length
        // request leave the count as it is.
        if (result > 0) {
            count += result;
        }
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        final long result = super.skip(n);
        count += result;
        return result;
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        // Remembers the count at the mark so that reset can rewind it along with the stream.
        mark = count;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        count = mark;
    }

    @Override
    public long getProgress() {
        return count;
    }

    @Override
    public long getTotal() {
        return length;
    }
}
