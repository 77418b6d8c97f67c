/*
 * Holds one immutable BasicSshDeviceConnection.SshSessionCredentials built from the constructor
 * arguments. create asks JSch for a session on that user, host and port, and reads back the host,
 * port and user the session reports. It returns a new configuration with those and the same
 * password and key files, leaving this one unchanged.
 */
package com.belbelio.streamline.deviceconn.ssh;

import com.belbelio.streamline.deviceconn.ssh.jsch.IJSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Where and how to log in to an SSH target: host, port, user, and a password or key files.
 */
public final class SshDeviceConfiguration {
    private final BasicSshDeviceConnection.@NonNull SshSessionCredentials credentials;

    /**
     * @param password the password, or null to log in with the key files
     */
    public SshDeviceConfiguration(@NonNull String hostname, int port, @NonNull String username,
            @Nullable String password, @NonNull List<@NonNull File> keyFiles) {
        this.credentials = new BasicSshDeviceConnection.SshSessionCredentials(hostname, port, username, password,
                keyFiles);
    }

    public BasicSshDeviceConnection.@NonNull SshSessionCredentials getSessionCredentials() {
        return credentials;
    }

    /**
     * Resolves the target through a JSch session, which checks the host, port and user.
     *
     * @return the configuration for the host, port and user that the session resolved
     */
    public @NonNull SshDeviceConfiguration create(@NonNull IJSch jsch) throws JSchException {
        // The session is used only for the values it reports; it is not connected here and is
        // dropped once read.
        final Session session = jsch.getSession(credentials.username(), credentials.hostname(), credentials.port());
        return new SshDeviceConfiguration(session.getHost(), session.getPort(), session.getUserName(),
                credentials.password(), credentials.keyFiles());
    }
}
