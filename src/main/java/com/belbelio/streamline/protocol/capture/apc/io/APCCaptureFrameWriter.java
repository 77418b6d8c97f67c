/*
 * Writes length-prefixed frames into numbered files in one directory and moves to a new file once
 * the write offset passes the size limit. Each file is written under a ".temp" name and renamed to
 * its bare ten-digit name when it is closed. The constructor opens the first file, so writeFrame
 * can be called at once, and close finishes the last file.
 */
package com.belbelio.streamline.protocol.capture.apc.io;

import com.belbelio.streamline.protocol.capture.apc.APCFile;
import com.belbelio.utils.function.Throwing;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class APCCaptureFrameWriter implements IAPCCaptureFrameWriter {

    /**
     * Default limit of 1 GiB; a file can pass it by up to one frame, since the check runs only
     * after a frame is written.
     */
    private static final int MAX_FILE_SIZE = 1024 * 1024 * 1024;

    private static final String TEMP_SUFFIX = ".temp";

    private final long maxFileSize;

    private final @NonNull File apcDirectory;

    private int nextFileIndex;

    private @NonNull APCFile currentFile;

    private long writeOffset;

    private @Nullable OutputStream outputStream;

    public APCCaptureFrameWriter(@NonNull File apcDirectory) throws IOException {
        this(apcDirectory, MAX_FILE_SIZE);
    }

    APCCaptureFrameWriter(@NonNull File apcDirectory, long maxFileSize) throws IOException {
        if (maxFileSize <= 0) {
            throw new IllegalArgumentException();
        }

        this.apcDirectory = apcDirectory;
        this.maxFileSize = maxFileSize;

        // Keeps the field non-null until nextDataFile replaces it with file 0; since no stream is
        // open yet, this entry is never renamed.
        currentFile = new APCFile(0, new File(apcDirectory, "0000000000"));
        writeOffset = 0;
        nextFileIndex = 0;
        nextDataFile();
    }

    @Override
    public void close() {
        try {
            OutputStream ostream = outputStream;
            if (ostream != null) {
                closeCurrentFile(ostream);
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public @NonNull APCFrame writeFrame(byte @NonNull [] data) throws IOException {
        OutputStream ostream = outputStream;

        assert ostream != null;
        assert data.length > 0;

        // Record address in current file, rotating to next data file as necessary
        final byte[] lengthBytes = { (byte) (data.length >>> 0), (byte) (data.length >>> 8),
                (byte) (data.length >>> 16), (byte) (data.length >>> 24) };
        // Little-endian, low byte first: a length of 300 (0x12C) is written as 0x2C, 0x01, 0x00,
        // 0x00.
        ostream.write(lengthBytes);

        writeOffset += 4;

        // Taken after the 4-byte prefix, so the address points at the payload; the first frame of
        // a file gets offset 4.
        long dataOffset = writeOffset;
        ostream.write(data);
        writeOffset += data.length;

        APCFrameAddress frameAddress = new APCFrameAddress(currentFile, dataOffset, data.length);
        APCFrame frame = new APCFrame(frameAddress, data);

        // Strict comparison: with a limit of 10, a file whose offset reaches exactly 10 still
        // takes the next frame.
        if (writeOffset > maxFileSize) {
            nextDataFile();
        }

        return frame;
    }

    private void closeCurrentFile(@NonNull OutputStream outputStream) throws IOException {
        outputStream.flush();
        outputStream.close();
        // Clearing the field makes a second close do nothing.
        this.outputStream = null;

        rename();
    }

    private void nextDataFile() throws IOException {
        OutputStream outputStream = this.outputStream;

        if (outputStream != null) {
            closeCurrentFile(outputStream);
        }

        // Open the next file
        String name = String.format("%010d", nextFileIndex);
        File file = new File(apcDirectory, name + TEMP_SUFFIX);
        currentFile = new APCFile(nextFileIndex, new File(apcDirectory, name));
        // Files are named 0000000000, 0000000001 and so on, in write order.
        nextFileIndex++;

        // Restart at the start of the file (no header!)
        writeOffset = 0;
        this.outputStream = Throwing.closeIfThrows(BufferedOutputStream::new, new FileOutputStream(file));
    }

    private void rename() {
        File from = new File(currentFile.file.getParentFile(), currentFile.file.getName() + TEMP_SUFFIX);
        File to = currentFile.file;
        // The result is ignored, so if the rename fails the file keeps its ".temp" name.
        from.renameTo(to); // best effort
    }

}
