/*
 * Reads frame bytes by address from the capture's data files, opening each file on first use and
 * reusing the handle until close.
 */
package com.belbelio.streamline.protocol.capture.apc.io;

import com.belbelio.streamline.protocol.ProtocolException;
import com.belbelio.streamline.protocol.capture.apc.APCFile;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Reads frames by address, keeping each data file open until closed.
 */
public final class APCFrameLoader implements Closeable {
    private final Map<APCFile, RandomAccessFile> files = new HashMap<>();

    public byte @NonNull [] load(@NonNull APCFrameAddress address) throws IOException {
        RandomAccessFile file = files.get(address.file);
        if (file == null) {
            // Handles are keyed by APCFile equality, so one handle serves every frame with the
            // same index and path.
            file = new RandomAccessFile(address.file.file, "r");
            files.put(address.file, file);
        }
        final byte[] data = new byte[address.length];
        try {
            file.seek(address.offset);
            file.readFully(data);
        }
        catch (EOFException e) {
            throw new ProtocolException(ProtocolException.Reason.FAILED_TO_READ_FRAME_CONTENTS);
        }
        return data;
    }

    @Override
    public void close() throws IOException {
        // Every file is closed even if one fails; only the last failure is rethrown, after the map
        // is cleared so a later load reopens files.
        IOException failure = null;
        for (RandomAccessFile file : files.values()) {
            try {
                file.close();
            }
            catch (IOException e) {
                failure = e;
            }
        }
        files.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
