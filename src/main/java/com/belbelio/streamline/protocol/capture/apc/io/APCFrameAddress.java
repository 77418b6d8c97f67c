/*
 * Locates a frame, or a message inside one, as a value type that can key maps and sorts into wire
 * order.
 */
package com.belbelio.streamline.protocol.capture.apc.io;

import com.belbelio.streamline.protocol.capture.apc.APCFile;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Where a frame's bytes lie: the data file, the offset of the first byte and the length. Ordered in
 * wire order: file index, then offset, then length.
 */
public final class APCFrameAddress implements Comparable<APCFrameAddress> {
    public final @NonNull APCFile file;
    public final long offset;
    public final int length;

    public APCFrameAddress(@NonNull APCFile file, long offset, int length) {
        this.file = file;
        this.offset = offset;
        this.length = length;
    }

    /**
     * @return the address of length bytes at offsetInFrame from the start of this frame
     */
    public @NonNull APCFrameAddress subMessage(int offsetInFrame, int length) {
        // Keeps the file and shifts the offset, e.g. a frame at offset 100 with offsetInFrame 8
        // and length 16 gives offset 108, length 16.
        return new APCFrameAddress(file, offset + offsetInFrame, length);
    }

    @Override
    public int compareTo(APCFrameAddress o) {
        // File index comes first, so file 1 at offset 0 sorts after file 0 at offset 500.
        int r = Integer.compare(file.index, o.file.index);
        if (r == 0) {
            r = Long.compare(offset, o.offset);
        }
        if (r == 0) {
            r = Integer.compare(length, o.length);
        }
        // The result is always -1, 0 or 1.
        return Integer.signum(r);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof APCFrameAddress)) {
            return false;
        }
        final APCFrameAddress that = (APCFrameAddress) obj;
        return file.equals(that.file) && offset == that.offset && length == that.length;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals.
        return (file.hashCode() * 31 + Long.hashCode(offset)) * 31 + length;
    }

    @Override
    public String toString() {
        return String.format("%s@%d+%d", file, Long.valueOf(offset), Integer.valueOf(length));
    }
}
