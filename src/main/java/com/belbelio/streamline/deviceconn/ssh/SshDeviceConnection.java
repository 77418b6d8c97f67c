/*
 * Opens an SSH connection, makes sure a terminal wrapper executable exists in the remote user's
 * home, and then sends shell commands through that wrapper. The public run methods delegate to a
 * TerminalWrapperCommandRunner. That runner calls back into runWrappedCommand to start
 * "<home>/.sl.terminal_wrapper command args" on the basic connection, and into makeKiller to stop
 * those processes. File transfers, the home lookup and the connection state go straight to the
 * basic connection. The wrapper is uploaded during construction, and any setup failure closes the
 * basic connection before the error propagates.
 */
package com.belbelio.streamline.deviceconn.ssh;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;
import com.belbelio.streamline.deviceconn.IDeviceConnection;
import com.belbelio.streamline.deviceconn.IInteractiveCommand;
import com.belbelio.streamline.deviceconn.lib.AsyncCommandFuture;
import com.belbelio.streamline.deviceconn.lib.IProcessInteractiveCommand;
import com.belbelio.streamline.deviceconn.lib.ITerminalWrapperCommandRunner;
import com.belbelio.streamline.deviceconn.lib.TerminalWrapperCommandRunner;
import com.belbelio.streamline.deviceconn.lib.TerminalWrapperConstants;
import com.belbelio.streamline.deviceconn.lib.TerminalWrapperDecoderInteractiveCommandAdapter;
import com.belbelio.streamline.deviceconn.ssh.jsch.IJSch;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import gnu.trove.map.TIntIntMap;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Serves as both the device connection and its own command runner, which is why
 * getInteractiveShell returns this instance.
 */
public final class SshDeviceConnection implements IDeviceConnection<ISshCommandRunner>, ISshCommandRunner {
    private final @NonNull IBasicSshDeviceConnection connection;
    private final @NonNull String terminalWrapperCommand;
    private final @NonNull ITerminalWrapperCommandRunner<IBasicSshDeviceConnection.WrapMode> terminalWrapperCommandRunner;

    public SshDeviceConnection(@NonNull SshDeviceConfiguration configuration,
                               @Nullable File logDirectory,
                               @NonNull TIntIntMap portsToForward) throws JSchException, IOException {
        this.connection = new BasicSshDeviceConnection(configuration.create(IJSch.wrap(new JSch())), logDirectory, portsToForward);
        // The runner holds method references to this instance. runWrappedCommand reads
        // terminalWrapperCommand only when a command is actually run, so building the runner
        // before that field is set is harmless here.
        this.terminalWrapperCommandRunner = new TerminalWrapperCommandRunner<>(this::runWrappedCommand, this::makeKiller);
        try {
            // For example, a home of "/home/pi" gives "/home/pi/.sl.terminal_wrapper".
            this.terminalWrapperCommand = String.format("%s/.sl.terminal_wrapper", connection.getUserHome());
            // Uploads the terminal wrapper to the device if it is missing or out of date
            String failure = TerminalWrapperConstants.pushTerminalWrapper(terminalWrapperCommand,
                    () -> connection.runCommandAndGetOutput(IBasicSshDeviceConnection.WrapMode.DEFAULT, "uname", "-m"),
                    this::pushAsTempFile,
                    path -> connection.runCommandAndGetOutput(IBasicSshDeviceConnection.WrapMode.DEFAULT, "chmod", "755", path).status.isSuccessful(),
                    (tempPath, destination) -> connection.runCommandAndGetOutput(IBasicSshDeviceConnection.WrapMode.DEFAULT, "mv", tempPath, destination).status.isSuccessful());
            // A non-null result from pushTerminalWrapper is treated as a description of what went
            // wrong.
            if (failure != null) {
                throw new IOException("Failed to setup terminal wrapper:" + failure);
            }
        } catch (Throwable t) {
            try {
                connection.close();
            } catch (Exception closeFailure) {
                t.addSuppressed(closeFailure);
            }
            // Precise rethrow lets this compile, because the only checked exception the try block
            // can throw is IOException.
            throw t;
        }
    }

    /**
     * Takes ready-made parts and skips both the wrapper upload and the cleanup-on-failure logic.
     */
    SshDeviceConnection(@NonNull IBasicSshDeviceConnection connection,
                        @NonNull ITerminalWrapperCommandRunner<IBasicSshDeviceConnection.WrapMode> terminalWrapperCommandRunner,
                        @NonNull String terminalWrapperCommand) throws JSchException, IOException {
        this.connection = connection;
        this.terminalWrapperCommandRunner = terminalWrapperCommandRunner;
        this.terminalWrapperCommand = terminalWrapperCommand;
    }

    @Override
    public void close() throws Exception {
        connection.close();
    }

    @Override
    public @NonNull ISshCommandRunner getInteractiveShell() {
        return this;
    }

    @Override
    public @NonNull String getUserHome() throws IOException {
        return connection.getUserHome();
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    @Override
    public IBasicInteractiveShell.@NonNull InteractiveCommandResult runCommandAndGetOutput(@NonNull String command, @NonNull String @NonNull ... arguments) throws IOException {
        // Each public run method passes the DEFAULT wrap mode to the runner.
        return terminalWrapperCommandRunner.runCommandAndGetOutput(IBasicSshDeviceConnection.WrapMode.DEFAULT, command, arguments);
    }

    @Override
    public @NonNull AsyncCommandFuture runCommandAsync(@NonNull String command, @NonNull String @NonNull ... arguments) throws IOException {
        return terminalWrapperCommandRunner.runCommandAsync(IBasicSshDeviceConnection.WrapMode.DEFAULT, command, arguments);
    }

    @Override
    public @NonNull IInteractiveCommand runInteractiveCommand(@NonNull String command, @NonNull String @NonNull ... arguments) throws IOException {
        return terminalWrapperCommandRunner.runInteractiveCommand(IBasicSshDeviceConnection.WrapMode.DEFAULT, command, arguments);
    }

    @Override
    public @NonNull File scpPull(boolean recursive,
                                 @NonNull File localFile,
                                 @NonNull String remotePath)
            throws IOException {
        return connection.scpPull(recursive, localFile, remotePath);
    }

    @Override
    public @NonNull String scpPush(@NonNull File localFile, @NonNull String remotePath) throws IOException {
        return connection.scpPush(localFile, remotePath);
    }

    /**
     * A pid of 0 falls back to the local command object's own interrupt or kill. Any other pid is
     * signalled by running kill as a separate command on the same connection, using the same wrap
     * mode.
     */
    private TerminalWrapperDecoderInteractiveCommandAdapter.@NonNull IRemoteKiller makeKiller(IBasicSshDeviceConnection.@NonNull WrapMode wrapMode, @NonNull IProcessInteractiveCommand command) {
        return new TerminalWrapperDecoderInteractiveCommandAdapter.IRemoteKiller() {
            @Override
            public void interrupt(int pid) throws Exception {
                if (pid == 0) {
                    command.interrupt();
                } else {
                    // With no signal option, kill sends SIGTERM.
                    connection.runCommandAndGetOutput(wrapMode, "kill", Integer.toString(pid));
                }
            }

            @Override
            public void kill(int pid) throws Exception {
                if (pid == 0) {
                    command.kill();
                } else {
                    // Kill the process group first, then the process itself
                    connection.runCommandAndGetOutput(wrapMode, "kill", "-9", Integer.toString(-pid));
                    // A negative pid addresses the process group, so pid 1234 first sends "-1234"
                    // and then "1234". The status and output of both commands are not checked.
                    connection.runCommandAndGetOutput(wrapMode, "kill", "-9", Integer.toString(pid));
                }
            }
        };
    }

    /**
     * mktemp -q creates the remote temporary file, and its single output line is taken as the
     * path. The local file is then copied over that path and the path returned by scpPush is
     * returned. A null result tells pushTerminalWrapper that the upload failed.
     */
    private @Nullable String pushAsTempFile(@NonNull File localFile) throws IOException {
        IBasicInteractiveShell.InteractiveCommandResult result = connection.runCommandAndGetOutput(IBasicSshDeviceConnection.WrapMode.DEFAULT, "mktemp", "-q");
        if (!result.status.isSuccessful()) {
            return null;
        }
        // If there are zero lines or more than one, the temporary path cannot be identified.
        if (result.output.size() != 1) {
            return null;
        }
        return scpPush(localFile, result.output.get(0));
    }

    private @NonNull IProcessInteractiveCommand runWrappedCommand(IBasicSshDeviceConnection.@NonNull WrapMode wrapMode,
                                                                  @NonNull String command,
                                                                  @NonNull String @NonNull [] arguments)
            throws IOException {
        // Puts the command in front of its arguments so the wrapper receives them as its own argv.
        // For example, "ls" with ["-l"] becomes ["ls", "-l"].
        final String[] commandAndArgs = new String[arguments.length + 1];
        commandAndArgs[0] = command;
        System.arraycopy(arguments, 0, commandAndArgs, 1, arguments.length);
        return connection.runInteractiveCommand(wrapMode, terminalWrapperCommand, commandAndArgs);
    }
}
