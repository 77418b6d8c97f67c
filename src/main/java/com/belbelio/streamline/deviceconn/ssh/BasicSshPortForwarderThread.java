/*
 * Binds a server socket on the given local address and builds an sshj LocalPortForwarder on it
 * through the ISSHClient. It then runs the forwarder's listen loop on this thread, which the
 * constructor already starts. close() stops the forwarder and then the socket, and that ends
 * run().
 */
package com.belbelio.streamline.deviceconn.ssh;

import com.belbelio.streamline.deviceconn.ssh.sshj.ISSHClient;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder;
import net.schmizz.sshj.connection.channel.direct.Parameters;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Forwards the connections made to a local port through the SSH connection to a port on the
 * target, on a daemon thread, until closed.
 */
public final class BasicSshPortForwarderThread extends Thread implements Closeable {
    private final @NonNull ServerSocket serverSocket;
    private final @NonNull LocalPortForwarder forwarder;

    /**
     * @param localPort the local port to listen on, or 0 for any free port
     */
    public BasicSshPortForwarderThread(@NonNull ISSHClient client, @NonNull String localHost, int localPort,
            @NonNull String remoteHost, int remotePort) throws IOException {
        super("SSH port forward " + localPort + " -> " + remoteHost + ":" + remotePort);
        this.serverSocket = new ServerSocket();
        try {
            // Reuse must be set before bind to take effect. It lets a port still held in TIME_WAIT
            // be bound again.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(localHost, localPort));
        } catch (IOException e) {
            // The object is never built when bind fails, so the unbound socket is closed here
            // before the error is rethrown.
            serverSocket.close();
            throw e;
        }
        // Passes the bound port rather than localPort, so a request for port 0 forwards from the
        // port the system chose.
        this.forwarder = client.newLocalPortForwarder(
                new Parameters(localHost, serverSocket.getLocalPort(), remoteHost, remotePort), serverSocket);
        setDaemon(true);
        // The thread is a daemon, so an open forward does not keep the JVM alive. It is already
        // running after construction, so callers must not call start() again.
        start();
    }

    /**
     * @return the local port listened on
     */
    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        try {
            forwarder.listen();
        } catch (IOException e) {
            // Closing the server socket ends listening.
        }
    }

    @Override
    public void close() throws IOException {
        try {
            forwarder.close();
        } finally {
            // In finally so the socket closes even when closing the forwarder throws.
            serverSocket.close();
        }
    }
}
