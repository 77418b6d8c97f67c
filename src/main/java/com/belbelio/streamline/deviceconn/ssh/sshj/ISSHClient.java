/*
 * Mirrors the sshj SSHClient methods this code calls, so SSHClientFactory's SSHClient subclass
 * implements it by inheritance. Calls go in order: timeouts and host key verifiers first, then
 * connect, then password or public key authentication. Only after that come sessions, SFTP clients
 * and port forwarders, and disconnect or close ends it.
 */
package com.belbelio.streamline.deviceconn.ssh.sshj;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;

import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder;
import net.schmizz.sshj.connection.channel.direct.Parameters;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The part of the sshj client used here.
 */
public interface ISSHClient extends Closeable {
    void setConnectTimeout(int timeout);

    void setTimeout(int timeout);

    /**
     * Host keys are checked during connect, so verifiers must be added before it.
     */
    void addHostKeyVerifier(@NonNull HostKeyVerifier verifier);

    void connect(@NonNull String hostname, int port) throws IOException;

    void authPassword(@NonNull String username, @NonNull String password) throws UserAuthException, TransportException;

    /**
     * The returned provider is what authPublickey takes, and several may be passed at once.
     */
    @NonNull KeyProvider loadKeys(@NonNull String location) throws IOException;

    void authPublickey(@NonNull String username, @NonNull KeyProvider... keyProviders)
            throws UserAuthException, TransportException;

    boolean isConnected();

    void disconnect() throws IOException;

    @NonNull Session startSession() throws IOException;

    /**
     * Narrowed to ISFTPClient; the factory's client returns its own SFTPClient subclass.
     */
    @NonNull ISFTPClient newSFTPClient() throws IOException;

    /**
     * @return a forwarder of the connections accepted on the server socket to the remote host and port
     */
    @NonNull LocalPortForwarder newLocalPortForwarder(@NonNull Parameters parameters, @NonNull ServerSocket serverSocket);
}
