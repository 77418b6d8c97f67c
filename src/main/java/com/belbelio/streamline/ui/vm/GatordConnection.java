package com.belbelio.streamline.ui.vm;

import com.belbelio.streamline.deviceconn.IInteractiveCommand;
import com.belbelio.streamline.deviceconn.ITerminalConnection.TerminalLine;
import com.belbelio.streamline.deviceconn.lib.IProcessInteractiveCommand;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A connection to gatord that a launcher made; closing it closes the socket, then undoes what the launch
 * started.
 *
 * @param socket the connection
 * @param launch undoes the launch
 */
public record GatordConnection(@NonNull Socket socket, @NonNull Closeable launch) implements Closeable {
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final long START_TIMEOUT_MS = 60_000;
    private static final long STOP_TIMEOUT_MS = 10_000;

    @Override
    public void close() throws IOException {
        try {
            socket.close();
        } finally {
            launch.close();
        }
    }

    /**
     * Connects to gatord, within 10 s (with TLS, the handshake too); with TLS, gatord's certificate must be one that
     * Java's trust store (javax.net.ssl.trustStore) trusts, and must name the host.
     *
     * @return the connected socket
     */
    public static @NonNull Socket open(@NonNull String host, int port, boolean ssl) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            if (!ssl) {
                return socket;
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true);
            SSLParameters parameters = tls.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.setSoTimeout(CONNECT_TIMEOUT_MS);
            tls.startHandshake();
            tls.setSoTimeout(0);
            return tls;
        } catch (IOException | GeneralSecurityException e) {
            socket.close();
            throw e instanceof IOException io ? io : new IOException(e);
        }
    }

    /**
     * Waits for gatord, started by the command, to print its first line, which it does once it listens.
     *
     * @throws IOException when the command ends first, or prints nothing for a minute
     */
    public static void awaitStart(@NonNull IInteractiveCommand gatord) throws IOException {
        for (long end = System.currentTimeMillis() + START_TIMEOUT_MS; System.currentTimeMillis() < end;) {
            boolean connected = gatord.isConnected();
            TerminalLine line = gatord.nextLine();
            if (line != null && line.complete) {
                return;
            }
            if (line == null && !connected) {
                List<String> errors = gatord.getErrorLines();
                throw new IOException("gatord ended: " + (errors == null ? "" : String.join("\n", errors)));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        throw new IOException("gatord did not start");
    }

    /** Interrupts the command, kills it if it has not ended 10 s later, and closes it. */
    public static void stop(@NonNull IProcessInteractiveCommand command) throws IOException {
        try {
            command.interrupt();
            for (long end = System.currentTimeMillis() + STOP_TIMEOUT_MS; command.getExitCode() == null
                    && command.isConnected() && System.currentTimeMillis() < end;) {
                Thread.sleep(10);
            }
            if (command.getExitCode() == null && command.isConnected()) {
                command.kill();
            }
        } catch (Exception e) {
            throw e instanceof IOException io ? io : new IOException(e);
        }
        command.close();
    }
}
