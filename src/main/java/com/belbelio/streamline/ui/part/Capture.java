/*
 * Runs one capture end to end: run makes the folder, writes the counters file, sends the request
 * lines, then copies each length-prefixed frame from gatord into the folder until the stream ends.
 * stop may be called from another thread at any time, so the socket, the output stream and the
 * stopped flag are shared under this object's monitor. A stop that arrives before the connection
 * exists is remembered and sent as soon as run publishes the socket. Once one frame has been
 * written, any later IOException is swallowed so the caller keeps the partial capture.
 */
package com.belbelio.streamline.ui.part;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.CountersXml;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.protocol.capture.apc.io.APCCaptureFrameWriter;
import com.belbelio.streamline.ui.vm.GatordConnection;
import com.belbelio.streamline.ui.vm.ITargetLauncher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One capture from gatord into a capture folder. The wire: the program sends the line
 * {@code "CAPTURE KEY=COUNTER ...\n"} (one word per counter, under the key of its counter record), before it the
 * line {@code "COMMAND ARGUMENTS\n"} when the launcher has a command for gatord to run and the line
 * {@code "SAMPLE_RATE HIGH\n"} in the high resolution mode, later the line {@code "STOP\n"}; gatord sends frames as
 * a capture file holds them (a 4-byte little-endian length, then the frame), until it closes the connection. The
 * folder gets the counters in {@link CountersXml#FILE_NAME} and the frames through {@link APCCaptureFrameWriter}.
 */
public final class Capture {
    /** How long gatord has to end the capture after the stop before the connection is closed */
    private static final long STOP_TIMEOUT_S = 10;
    private final @NonNull ITargetLauncher launcher;
    private final @NonNull List<@NonNull CounterRecord> counters;
    private final @NonNull File folder;
    /**
     * Null until run publishes the connection inside the synchronized block; send does nothing
     * while it is null.
     */
    private @Nullable OutputStream toGatord;
    private @Nullable Socket socket;
    /**
     * Set once by stop and never cleared, so a Capture sends at most one STOP from stop itself.
     */
    private boolean stopped;

    /**
     * @param launcher reaches gatord
     * @param counters the counters to capture
     * @param folder the capture folder to make
     */
    public Capture(@NonNull ITargetLauncher launcher, @NonNull List<@NonNull CounterRecord> counters,
            @NonNull File folder) {
        this.launcher = launcher;
        this.counters = counters;
        this.folder = folder;
    }

    /**
     * Launches, captures until gatord ends (or until the connection is closed, 10 s after a stop that gatord has
     * not ended the capture on), and undoes the launch. Once frames came, they are kept, even when the
     * connection breaks off.
     *
     * @throws IOException when the launch fails, or no frame came
     */
    public void run() throws IOException {
        // Decides at the end whether an IOException is rethrown or swallowed; it turns true only
        // after a frame has reached the writer.
        boolean received = false;
        try (GatordConnection connection = launcher.connect()) {
            // mkdirs also returns false when the folder already exists, so an existing folder
            // fails the run before anything is sent; the connection is still closed by the
            // try-with-resources.
            if (!folder.mkdirs()) {
                throw new IOException("cannot make " + folder);
            }
            CountersXml.write(new File(folder, CountersXml.FILE_NAME), counters);
            StringBuilder request = new StringBuilder();
            if (!launcher.commandArguments().isBlank()) {
                request.append("COMMAND ").append(launcher.commandArguments().strip()).append('\n');
            }
            if (launcher.getResolutionMode() == ResolutionMode.HIGH) {
                request.append("SAMPLE_RATE HIGH\n");
            }
            request.append("CAPTURE");
            // Each record adds one word, its key and counter joined by '='; a record with key 4
            // adds " 4=" followed by its counter's text.
            counters.forEach(c -> request.append(' ').append(c.getKey()).append('=').append(c.getCounter()));
            // Publishing the stream and sending the request under the monitor keeps a STOP from
            // ever going out before CAPTURE: a concurrent stop either finds no stream (and is
            // replayed at the next line) or runs after the request was sent.
            synchronized (this) {
                socket = connection.socket();
                toGatord = connection.socket().getOutputStream();
                send(request + "\n");
                if (stopped) {
                    sendStop();
                }
            }
            InputStream in = new BufferedInputStream(connection.socket().getInputStream());
            try (APCCaptureFrameWriter writer = new APCCaptureFrameWriter(folder)) {
                // readNBytes returns fewer than 4 bytes only at end of stream, so a close between
                // frames ends the loop normally; 1 to 3 trailing bytes also end it without an
                // error.
                for (byte[] length; (length = in.readNBytes(4)).length == 4;) {
                    // Little-endian length: the bytes 10 00 00 00 give a frame of 16 bytes.
                    int size = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // A length with the top bit set reads as negative, so both negative and zero
                    // lengths are rejected here.
                    if (size <= 0) {
                        throw new IOException("gatord sent a frame length of " + size);
                    }
                    byte[] frame = in.readNBytes(size);
                    if (frame.length < size) {
                        throw new IOException("gatord ended within a frame");
                    }
                    writer.writeFrame(frame);
                    received = true;
                }
            }
            // The stream ended before the first complete frame.
            if (!received) {
                throw new IOException("gatord sent nothing");
            }
        } catch (IOException e) {
            // This also catches the failure of the blocked read when the stop timer closes the
            // socket, so a capture forced closed after frames still counts as done.
            if (!received) {
                throw e;
            }
        }
    }

    private void send(@NonNull String line) throws IOException {
        // A local copy keeps the null check and the write on the same stream.
        OutputStream out = toGatord;
        if (out != null) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Asks gatord to end the capture, now or as soon as it is connected. */
    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            sendStop();
        }
    }

    /** Sends the stop, and closes the connection if gatord has not ended the capture some time later. */
    private void sendStop() {
        try {
            // Before run has connected this send does nothing and the socket below is still null,
            // so no timer starts; run sends the stop later under the monitor.
            send("STOP\n");
        } catch (IOException e) {
            // gatord has ended already
        }
        Socket s = socket;
        if (s != null) {
            // The delayed close runs on the common pool even if gatord ends the capture first;
            // closing an already closed socket has no effect, so that is harmless.
            CompletableFuture.delayedExecutor(STOP_TIMEOUT_S, TimeUnit.SECONDS).execute(() -> {
                try {
                    s.close();
                } catch (IOException e) {
                    // closed already
                }
            });
        }
    }
}
