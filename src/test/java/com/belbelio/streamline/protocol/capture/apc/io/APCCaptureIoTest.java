/*
 * Writes frames into a capture directory and reads them back three ways. The frame writer returns
 * each frame's address, the file frame stream walks one data file until EOFException, and the
 * frame loader fetches payload bytes from an address alone. A second test feeds truncated files to
 * the stream and the loader and checks which ProtocolException reason each one gives.
 */
package com.belbelio.streamline.protocol.capture.apc.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbelio.streamline.protocol.ProtocolException;
import com.belbelio.streamline.protocol.capture.apc.APCFile;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class APCCaptureIoTest {
    @TempDir
    File dir;

    private APCFile dataFile(int index) {
        // Names data files by their index padded with zeros to ten digits, which is how the reader
        // side finds the files the frame writer produced.
        return new APCFile(index, new File(dir, String.format("%010d", Integer.valueOf(index))));
    }

    @Test
    void writtenFramesReadBackAcrossRollOver() throws Exception {
        final byte[][] payloads = { { 1, 2, 3 }, { 4, 5, 6, 7, 8 }, { 9 } };
        final List<APCFrame> written = new ArrayList<>();
        // A 10-byte limit: the second frame takes the first file past it, so the third starts a new file.
        try (APCCaptureFrameWriter writer = new APCCaptureFrameWriter(dir, 10)) {
            for (byte[] payload : payloads) {
                written.add(writer.writeFrame(payload));
            }
        }
        // Offset 4 is past the frame's four-byte length prefix; frame one ends at 7, so frame
        // two's payload starts at 7 + 4 = 11 and runs to 16.
        assertEquals(4, written.get(0).address.offset);
        assertEquals(11, written.get(1).address.offset);
        assertEquals(1, written.get(2).address.file.index);
        // The new file starts its own offsets, so the third payload again sits at 4.
        assertEquals(4, written.get(2).address.offset);

        final List<APCFrame> read = new ArrayList<>();
        for (int index = 0; index < 2; index++) {
            try (APCCaptureFileFrameStream stream = new APCCaptureFileFrameStream(dataFile(index))) {
                // Each file is read until the stream throws EOFException, which is how the end of
                // a file shows.
                assertThrows(EOFException.class, () -> {
                    while (true) {
                        read.add(stream.nextFrame());
                    }
                });
            }
        }
        assertEquals(3, read.size());
        try (APCFrameLoader loader = new APCFrameLoader()) {
            for (int i = 0; i < payloads.length; i++) {
                // Stream and writer agree on every address, and the loader returns the same
                // payload given only that address.
                assertEquals(written.get(i).address, read.get(i).address);
                assertArrayEquals(payloads[i], read.get(i).data);
                assertArrayEquals(payloads[i], loader.load(read.get(i).address));
            }
        }
    }

    @Test
    void corruptFilesGiveProtocolErrors() throws Exception {
        final APCFile shortLength = dataFile(0);
        // Two bytes cannot hold the four-byte length, so reading fails at the length.
        Files.write(shortLength.file.toPath(), new byte[] { 1, 0 });
        final APCFile longLength = dataFile(1);
        // The first four bytes give a length of 9 but only two payload bytes follow, so reading
        // fails at the contents.
        Files.write(longLength.file.toPath(), new byte[] { 9, 0, 0, 0, 1, 2 });
        for (APCFile file : new APCFile[] { shortLength, longLength }) {
            try (APCCaptureFileFrameStream stream = new APCCaptureFileFrameStream(file)) {
                final ProtocolException e = assertThrows(ProtocolException.class, stream::nextFrame);
                assertEquals(file == shortLength ? ProtocolException.Reason.FAILED_TO_READ_FRAME_LENGTH
                        : ProtocolException.Reason.FAILED_TO_READ_FRAME_CONTENTS, e.reason);
            }
        }
        try (APCFrameLoader loader = new APCFrameLoader()) {
            // The loader also reports a ProtocolException when the nine bytes at offset 4 are not
            // all there.
            assertThrows(ProtocolException.class, () -> loader.load(new APCFrameAddress(longLength, 4, 9)));
        }
    }
}
