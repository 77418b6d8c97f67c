/*
 * createClient returns a Client, an sshj SSHClient that gains the ISSHClient type and inherits
 * every method but newSFTPClient. That method wraps a fresh SFTPEngine in Sftp, an SFTPClient that
 * gains the ISFTPClient type.
 */
package com.belbelio.streamline.deviceconn.ssh.sshj;

import java.io.IOException;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.sftp.SFTPEngine;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Makes sshj clients.
 */
public final class SSHClientFactory {
    private SSHClientFactory() {
    }

    public static @NonNull ISSHClient createClient() {
        return new Client();
    }

    private static final class Client extends SSHClient implements ISSHClient {
        @Override
        public @NonNull Sftp newSFTPClient() throws IOException {
            // init() runs the SFTP version exchange and returns the engine, so the client is ready
            // for requests once built.
            return new Sftp(new SFTPEngine(this).init());
        }
    }

    private static final class Sftp extends SFTPClient implements ISFTPClient {
        Sftp(@NonNull SFTPEngine engine) {
            super(engine);
        }
    }
}
