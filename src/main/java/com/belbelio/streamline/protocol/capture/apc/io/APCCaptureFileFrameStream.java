package com.belbelio.streamline.protocol.capture.apc.io;

import com.belbelio.streamline.protocol.ProtocolException;
import com.belbelio.streamline.protocol.capture.apc.APCFile;
import com.belbelio.utils.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Provides streamed, ordered access to the frames of an APC capture data file in wire order.
 */
public class APCCaptureFileFrameStream implements Closeable {

    @NonNull
    private final InputStream inputStream;

    @NonNull
    private final ByteBuffer lengthBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

    @NonNull
    private final APCFile sourceFile;

    /**
     * Number of bytes consumed so far, which is the file offset of the next length prefix.
     */
    private long streamOffset;

    /**
     * Constructs a new frame stream using the specified data file.
     * 
     * @param dataFile data file
     * @throws IOException if I/O error occurs
     */
    public APCCaptureFileFrameStream(@NonNull APCFile dataFile) throws IOException {
        if (dataFile.file.isFile() == false || dataFile.file.canRead() == false) {
            throw new IllegalArgumentException(dataFile.file.getAbsolutePath() + " is not a readable file");
        }
        sourceFile = dataFile;

        streamOffset = 0;
        inputStream = FileUtils.wrapFileInputStream(dataFile.file, BufferedInputStream::new);
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

    /**
     * Fetch the next APC frame
     * 
     * @return APC frame
     * @throws IOException if I/O error occurs
     * @throws EOFException if we are at EOF and no more data is available
     */
    @NonNull
    public APCFrame nextFrame() throws IOException {
        try {
            // Frame length
            int bytesRead = inputStream.read(lengthBuffer.array());
            if (bytesRead < 0) {
                throw new EOFException();
            }
            if (bytesRead != lengthBuffer.capacity()) {
                throw new ProtocolException(ProtocolException.Reason.FAILED_TO_READ_FRAME_LENGTH);
            }
            streamOffset += lengthBuffer.capacity();

            // 4-byte little-endian length prefix, the same layout APCCaptureFrameWriter writes.
            final int length = lengthBuffer.getInt(0);
            // Bounding by the bytes left in the file stops a corrupt prefix from allocating a huge
            // array; e.g. a 100-byte file at offset 4 allows at most 96.
            if (length < 0 || length > sourceFile.file.length() - streamOffset) {
                throw new ProtocolException(ProtocolException.Reason.FAILED_TO_READ_FRAME_CONTENTS);
            }

            // .. contents
            byte[] data = new byte[length];
            if (inputStream.read(data) != data.length) {
                throw new ProtocolException(ProtocolException.Reason.FAILED_TO_READ_FRAME_CONTENTS);
            }
            // The address points past the prefix at the frame data, as the writer's dataOffset
            // does.
            long offset = streamOffset;
            streamOffset += data.length;

            return new APCFrame(new APCFrameAddress(sourceFile, offset, data.length), data);
        } catch (Throwable t) {
            // Any failure, including a normal EOF, closes the stream, so no further frames can be
            // read after it.
            try {
                inputStream.close();
            } catch (Throwable ign) {
                // Ignore
            }
            throw t;
        }
    }

}
