/*
 * Declares what a caller can do over one SSH connection: query it, run commands with their
 * arguments, and copy files in either direction. It also sets up local port forwards, whose local
 * port can later be looked up from the remote one.
 */
package com.belbelio.streamline.deviceconn.ssh;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.lib.IProcessInteractiveCommand;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A plain SSH connection: commands, file copies and local port forwards.
 */
public interface IBasicSshDeviceConnection extends Closeable {
    /**
     * How a command is started; over SSH, always as given.
     */
    enum WrapMode {
        /**
         * The only mode, so every call passes DEFAULT.
         */
        DEFAULT,
    }

    /**
     * @return the local port forwarded to the remote port
     */
    int getLocalPortForRemoteForward(int remote);

    /**
     * Forwards a local port (0 for any free one) to a port of the target.
     *
     * @return the local port
     */
    int forwardLocalPort(int local, int remote) throws IOException;

    @NonNull String getUserHome() throws IOException;

    boolean isConnected();

    @NonNull InteractiveCommandResult runCommandAndGetOutput(@NonNull WrapMode wrapMode, @NonNull String command,
            @NonNull String @NonNull... arguments) throws IOException;

    /**
     * Unlike runCommandAndGetOutput, returns an IProcessInteractiveCommand handle rather than an
     * InteractiveCommandResult.
     */
    @NonNull IProcessInteractiveCommand runInteractiveCommand(@NonNull WrapMode wrapMode, @NonNull String command,
            @NonNull String @NonNull... arguments) throws IOException;

    @NonNull File scpPull(boolean recursive, @NonNull File localFile, @NonNull String remotePath) throws IOException;

    @NonNull String scpPush(@NonNull File localFile, @NonNull String remotePath) throws IOException;
}
