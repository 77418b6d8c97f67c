/*
 * Opens an SSH connection from an SshDeviceConfiguration, checking the host key against the user's
 * known_hosts, logging in by password or key files, and setting up the requested port forwards,
 * all inside the constructor. Each remote command runs in its own session and is wrapped in
 * InteractiveCommand, which fills line buffers from the remote stdout and stderr through async
 * readers and writes text to the remote stdin. runCommandAndGetOutput chains running a command,
 * collecting its output, reading its error lines and decoding its exit status. File transfers open
 * a fresh SFTP client for each call. close disconnects and hands the forwarders and the client to
 * Throwing.closeAll.
 */
package com.belbelio.streamline.deviceconn.ssh;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;
import com.belbelio.streamline.deviceconn.IInteractiveCommand;
import com.belbelio.streamline.deviceconn.ITerminalConnection;
import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger;
import com.belbelio.streamline.deviceconn.lib.AsyncInputStreamLineReaderAndLogger;
import com.belbelio.streamline.deviceconn.lib.EscapeUtils;
import com.belbelio.streamline.deviceconn.lib.IProcessInteractiveCommand;
import com.belbelio.streamline.deviceconn.lib.LineBuffer;
import com.belbelio.streamline.deviceconn.ssh.sshj.ISFTPClient;
import com.belbelio.streamline.deviceconn.ssh.sshj.ISSHClient;
import com.belbelio.streamline.deviceconn.ssh.sshj.SSHClientFactory;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.Throwing;

import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.connection.channel.direct.Signal;
import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.FileMode;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Basic SSH command implementation.
 */
@SuppressWarnings("resource")
public final class BasicSshDeviceConnection implements IBasicSshDeviceConnection {

    /**
     * Used for both the connect timeout and the general timeout set on the client.
     */
    private static final int SSH_TIMEOUT = 6000;

    /**
     * Probes reachability by connecting with no log directory and no forwards, then running the
     * home-directory query. Any exception, whether from the constructor, the login or the query,
     * yields false, and try-with-resources closes the connection either way.
     */
    public static boolean test(final @NonNull SshDeviceConfiguration configuration) {
        try (BasicSshDeviceConnection deviceConnection = new BasicSshDeviceConnection(configuration, null,
        new TIntIntHashMap())) {
            deviceConnection.getUserHome();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static final class InteractiveCommand implements IProcessInteractiveCommand {

        /**
         * Only values 0..255 survive the mask unchanged. For example, 3 & 0xFF is 3, giving
         * exited(3). The -1 used when no status was reported masks to 255, which differs from -1,
         * so it becomes unknown, as does 256, which masks to 0.
         */
        private static IBasicInteractiveShell.@NonNull CommandStatus decodeExitStatus(int exitStatus) {
            if ((exitStatus & 0xFF) == exitStatus) {
                return IBasicInteractiveShell.CommandStatus.exited((byte) exitStatus);
            } else {
                return IBasicInteractiveShell.CommandStatus.unknown("ssh session out of range exit code: " + exitStatus);
            }
        }

        /**
         * Collects text passed to send so that only whole lines are echoed; an incomplete tail
         * waits here until a later send completes it.
         */
        private final @NonNull StringBuilder logOut = new StringBuilder();
        private final @NonNull AbstractAsyncByteReaderLineReaderAndLogger processStdErr;
        private final @NonNull OutputStream processStdIn;
        private final @NonNull AbstractAsyncByteReaderLineReaderAndLogger processStdOut;
        private final Session.@NonNull Command command;
        /**
         * Filled by the stderr reader and drained only by getErrorLines.
         */
        private final @NonNull LineBuffer stdErrBuffer = new LineBuffer();
        /**
         * Filled by the stdout reader and drained by nextLine and
         * collectAllRemainingOutputAndWaitForExit, so lines taken by one are not returned by the
         * other.
         */
        private final @NonNull LineBuffer stdOutBuffer = new LineBuffer();
        private final @NonNull Session session;

        /**
         * The command's output stream is the remote stdin, and its input and error streams are the
         * remote stdout and stderr. Both are decoded with the platform default charset.
         */
        public InteractiveCommand(final @NonNull Session session, final Session.@NonNull Command command) {
            this.processStdIn = NullChecking.neverNull(command.getOutputStream());
            this.processStdOut = new AsyncInputStreamLineReaderAndLogger("ssh-exec-out", Charset.defaultCharset(),
            NullChecking.neverNull(command.getInputStream()), null, true, stdOutBuffer);
            this.processStdErr = new AsyncInputStreamLineReaderAndLogger("ssh-exec-err", Charset.defaultCharset(),
            NullChecking.neverNull(command.getErrorStream()), null, true, stdErrBuffer);
            this.session = session;
            this.command = command;
        }

        @Override
        public @NonNull List<@NonNull String> collectAllRemainingOutputAndWaitForExit() throws IOException {
            // Waits for exit first, then drains stdout. The loop keeps polling every 1 ms while
            // either reader is still running, because output can still arrive after the exit. An
            // incomplete line is not added. An interrupt is swallowed and the loop retries. Stderr
            // is left in its buffer for getErrorLines.
            waitForExit();
            @NonNull List<@NonNull String> result = new ArrayList<>();
            ITerminalConnection.TerminalLine line;
            while ((line = stdOutBuffer.nextLine()) != null || processStdOut.isRunning()
            || processStdErr.isRunning()) {
                if (line == null || !line.complete) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // Try again .. I guess
                    }
                    continue;
                }
                result.add(line.line);
            }
            return result;
        }

        @Override
        public @Nullable List<@NonNull String> getErrorLines() {
            @NonNull List<@NonNull String> result = new ArrayList<>();
            ITerminalConnection.TerminalLine line;
            while ((line = stdErrBuffer.nextLine()) != null) {
                if (!line.complete) {
                    continue;
                }
                result.add(line.line);
            }
            return result;
        }

        @Override
        public IBasicInteractiveShell.@Nullable CommandStatus getExitCode() {
            if (this.isConnected()) {
                return null;
            }
            return decodeExitStatus(NullChecking.neverNullOr(this.command.getExitStatus(), -1));
        }

        @Override
        public IBasicInteractiveShell.@NonNull CommandStatus waitForExitInterruptible() throws InterruptedException {
            while (this.isConnected()) {
                Thread.sleep(100);
            }
            return decodeExitStatus(NullChecking.neverNullOr(this.command.getExitStatus(), -1));
        }

        @Override
        public boolean isConnected() {
            // Counts as connected until the channel is both closed and at EOF.
            return this.command.isOpen() || !this.command.isEOF();
        }

        @Override
        public ITerminalConnection.@Nullable TerminalLine nextLine() throws IOException {
            return stdOutBuffer.nextLine();
        }


        @Override
        public void send(final @NonNull String text) throws IOException {
            if (AbstractAsyncByteReaderLineReaderAndLogger.LOG_OUTPUT_TO_SCREEN) {
                this.logOut.append(text);
                for (int offset = 0;;) {
                    int end = this.logOut.indexOf("\n", offset);
                    if (end < 0) {
                        // drop the lines already printed, keep any incomplete tail
                        if (offset > 0) {
                            logOut.replace(0, offset, "");
                        }
                        break;
                    }
                    System.out.printf("[OUT]: %s%n", this.logOut.substring(offset, end));
                    offset = end + 1;
                }
            }
            // getBytes uses the platform default charset, the same one the readers decode with.
            // The flush pushes the text to the remote side immediately instead of leaving it
            // buffered.
            this.processStdIn.write(text.getBytes());
            this.processStdIn.flush();
        }

        @Override
        public void close() throws IOException {
            try {
                if (this.command.isOpen()) {
                    this.command.close();
                }
                if (this.session.isOpen()) {
                    this.session.close();
                }
            } finally {
                Throwing.closeAll(processStdIn, processStdOut, processStdErr);
            }
        }

        @Override
        public void interrupt() throws TransportException {
            // Sends the signal request over the command channel.
            this.command.signal(Signal.INT);
        }

        @Override
        public void kill() throws TransportException {
            // Sends the KILL signal request over the command channel.
            this.command.signal(Signal.KILL);
        }

    }

    /**
     * Holds the connection target and login data. A non-null password selects password login;
     * otherwise the key files are used.
     */
    public static record SshSessionCredentials(@NonNull String hostname, int port,
    @NonNull String username, @Nullable String password, @NonNull List<@NonNull File> keyFiles) {
        public boolean usePassword() {
            return password != null;
        }
    }

    private final @NonNull ISSHClient sshClient;
    private final @NonNull SshSessionCredentials sessionCredentials;
    /**
     * Forwarder threads owned by this connection and handed to Throwing.closeAll on close or on a
     * failed construction.
     */
    private final @NonNull List<@NonNull BasicSshPortForwarderThread> forwardedPorts;
    /**
     * Maps a remote port to the local port its forwarder actually reports.
     */
    private final @NonNull TIntIntMap remoteToLocalForward;

    public BasicSshDeviceConnection(final @NonNull SshDeviceConfiguration configuration,
    @Nullable File logDirectory, final @NonNull TIntIntMap portsToForward)
    throws InvalidCredentialException, IOException {
        this.forwardedPorts = new ArrayList<>(portsToForward.size());
        // No-entry key and value are both 0, so getLocalPortForRemoteForward returns 0 for a
        // remote port that was never forwarded.
        this.remoteToLocalForward = new TIntIntHashMap(portsToForward.size(), 1.0f, 0, 0);
        this.sessionCredentials = configuration.getSessionCredentials();
        this.sshClient = SSHClientFactory.createClient();
        try {
            this.sshClient.setConnectTimeout(SSH_TIMEOUT);
            this.sshClient.setTimeout(SSH_TIMEOUT);
            // Host keys are checked against the known_hosts file under the user.home directory.
            this.sshClient.addHostKeyVerifier(
                    new OpenSSHKnownHosts(new File(System.getProperty("user.home"), ".ssh/known_hosts")));
            try {
                // Connection failures are turned into SshConnectionException with a message naming
                // the host or port.
                this.sshClient.connect(sessionCredentials.hostname(), sessionCredentials.port());
            } catch (UnknownHostException e) {
                throw new SshConnectionException("Could not reach: " + e.getMessage(), e);
            } catch (TransportException | ConnectException e) {
                throw new SshConnectionException("Could not access port : " + sessionCredentials.port()
                + " (" + sessionCredentials.hostname() + ")", e);
            } catch (SocketTimeoutException e) {
                throw new SshConnectionException("Could not connect to : " + sessionCredentials.hostname);
            }
            if (sessionCredentials.usePassword()) {
                try {
                    this.sshClient.authPassword(sessionCredentials.username(), sessionCredentials.password());
                } catch (UserAuthException e) {
                    throw new InvalidCredentialException("Invalid credentials for target: "
                    + sessionCredentials.username() + "@" + sessionCredentials.hostname(), e);
                } catch (TransportException e) {
                    throw new SshConnectionException("Could not establish connection to target: "
                    + sessionCredentials.username() + "@" + sessionCredentials.hostname(), e);
                }
            } else {
                try {
                    HashSet<@NonNull String> invalidKeyFiles = new HashSet<>();
                    // Loads each key file separately. A file that fails to load is recorded and
                    // mapped to null, and the nulls are then filtered out, so one bad file does
                    // not stop the others. For example, two files with one unreadable give one
                    // provider and the login goes ahead.
                    KeyProvider[] keyProviders = sessionCredentials.keyFiles().stream()
                    .map((keyFile) -> {
                        final var path = keyFile.getAbsolutePath();
                        try {
                            return sshClient.loadKeys(path);
                        } catch (IOException ioe) {
                            invalidKeyFiles.add(path);
                            return null;
                        }
                    }).filter(Objects::nonNull).toArray((final int length) -> new KeyProvider @NonNull[length]);
                    // Fails only when no provider was loaded and at least one file failed to load.
                    // An empty key file list therefore reaches authPublickey with zero providers.
                    if (keyProviders.length == 0 && !invalidKeyFiles.isEmpty()) {
                        throw new SshConnectionException("Could not load identity file(s): "
                        + sessionCredentials.keyFiles());
                    }
                    this.sshClient.authPublickey(sessionCredentials.username(), keyProviders);
                } catch (UserAuthException e) {
                    throw new InvalidCredentialException("Key rejected for target: "
                    + sessionCredentials.username() + "@" + sessionCredentials.hostname()
                    + " (with key files: " + sessionCredentials.keyFiles() + ")", e);
                } catch (TransportException e) {
                    throw new SshConnectionException("Could not connect to " + sessionCredentials.hostname()
                    + ":" + sessionCredentials.port(), e);
                }
            }
            // portsToForward is keyed by remote port with the local port as value, while
            // forwardLocalPort takes them in the opposite order.
            for (TIntIntIterator it = portsToForward.iterator(); it.hasNext(); ) {
                it.advance();
                int remote = it.key();
                int local = it.value();
                forwardLocalPort(local, remote);
            }
        } catch (Throwable t) {
            Throwing.closeAll(forwardedPorts, Arrays.asList(sshClient));
            throw t;
        }
    }

    @Override
    public int getLocalPortForRemoteForward(int remote) {
        return this.remoteToLocalForward.get(remote);
    }

    @Override
    public int forwardLocalPort(int local, int remote) throws IOException {
        // Both the local listening side and the remote target are 127.0.0.1. The port recorded and
        // returned is the one the thread reports, not necessarily the requested local value.
        BasicSshPortForwarderThread thread = new BasicSshPortForwarderThread(sshClient,
        "127.0.0.1", local, "127.0.0.1", remote);
        // The thread is added to the list before the map is updated. If registration throws, the
        // thread is closed and any close error is attached as suppressed.
        try {
            forwardedPorts.add(thread);
            remoteToLocalForward.put(remote, thread.getLocalPort());
            return thread.getLocalPort();
        } catch (Throwable t) {
            try {
                thread.close();
            } catch (Throwable t2) {
                t.addSuppressed(t2);
            }
            throw t;
        }
    }

    @Override
    public void close() throws IOException {
        // Disconnects only when still connected. The finally block hands the forwarders and the
        // client to Throwing.closeAll even if disconnect throws.
        try {
            if (sshClient.isConnected()) {
                sshClient.disconnect();
            }
        } finally {
            Throwing.closeAll(forwardedPorts, Arrays.asList(sshClient));
        }
    }

    @Override
    public @NonNull String getUserHome() throws IOException {
        // Runs "echo $HOME" in a fresh session and waits with join. It returns the first stdout
        // line, or fails if the command ended by a signal or printed nothing.
        try (Session sshSession = sshClient.startSession()) {
            try (Session.Command cmd = sshSession.exec("echo $HOME")) {
                cmd.join();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(cmd.getInputStream()));
                String result = reader.readLine();
                if ((cmd.getExitSignal() != null) || (result == null)) {
                    throw new IOException("Couldn't get home directory for target "
                    + sessionCredentials.hostname());
                }
                return result;
            }
        }
    }

    @Override
    public boolean isConnected() {
        return sshClient.isConnected();
    }

    @Override
    public IBasicInteractiveShell.@NonNull InteractiveCommandResult runCommandAndGetOutput(final @NonNull WrapMode wrapMode,
    final @NonNull String command, final @NonNull String... arguments) throws IOException {
        // Try-with-resources closes the command and its session once output is gathered. The exit
        // code is read after output collection, which waits for exit first.
        try (final IInteractiveCommand cmd = runInteractiveCommand(wrapMode, command, arguments)) {
            final @NonNull List<@NonNull String> lines = cmd.collectAllRemainingOutputAndWaitForExit();
            final @Nullable List<@NonNull String> errorLines = cmd.getErrorLines();
            return new IBasicInteractiveShell.InteractiveCommandResult(NullChecking.neverNull(cmd.getExitCode()),
            lines, errorLines);
        }
    }

    @Override
    public @NonNull InteractiveCommand runInteractiveCommand(final @NonNull WrapMode wrapMode,
    final @NonNull String command, final @NonNull String... arguments)
    throws IOException {
        // Only DEFAULT wrap mode is supported, and this is checked only when assertions are
        // enabled.
        assert wrapMode == WrapMode.DEFAULT;
        // The command and each argument are escaped separately and joined by single spaces into
        // one remote command line.
        StringBuilder commandString = new StringBuilder();
        commandString.append(EscapeUtils.escapeArg(command));
        for (final String argument : arguments) {
            commandString.append(' ').append(EscapeUtils.escapeArg(argument));
        }

        // start new session
        final Session session = sshClient.startSession();
        // Each command gets a new session, which InteractiveCommand.close later closes along with
        // the command.
        final Session.Command sshCommand = session.exec(commandString.toString());
        if (sshCommand == null) {
            throw new IOException("SSH session couldn't run command: " + commandString.toString());
        }
        return new InteractiveCommand(session, sshCommand);
    }

    /**
     * Succeeds whenever the path already exists, even as a regular file, and creates missing
     * parent directories otherwise.
     */
    private static @NonNull File ensureLocalDir(File localDir) throws IOException {
        if (!localDir.exists() && !localDir.mkdirs()) {
            throw new IOException("Failed to create local directory: " + localDir);
        }
        return localDir;
    }

    /**
     * Walks the remote tree depth-first and skips "." and "..". The child path avoids a doubled
     * slash: "/var/log" and "/var/log/" with child "x" both give "/var/log/x". Entries that are
     * neither regular files nor directories are skipped.
     */
    private static void scpPullDir(final @NonNull ISFTPClient sftpClient, final @NonNull File localDir,
    final @NonNull String remotePath) throws IOException {
        for (final RemoteResourceInfo childInfo : sftpClient.ls(remotePath)) {
            final String name = childInfo.getName();
            if (".".equals(name) || "..".equals(name)) {
                continue;
            }
            final String childRemote = remotePath.endsWith("/") ? remotePath + name : remotePath + "/" + name;
            final File childLocal = new File(localDir, name);
            switch (childInfo.getAttributes().getMode().getType()) {
                case REGULAR -> scpPullFile(sftpClient, childLocal, childRemote);
                case DIRECTORY ->  scpPullDir(sftpClient, ensureLocalDir(childLocal), childRemote);
                default -> {
                }
            }
        }
    }

    private static void scpPullFile(final @NonNull ISFTPClient sftpClient, final @NonNull File localFile,
    final @NonNull String remotePath) throws IOException {
        // Writes to the canonical local path.
        sftpClient.get(remotePath, localFile.getCanonicalPath());
    }

    @Override
    public @NonNull File scpPull(final boolean recursive, final @NonNull File localFile,
    final @NonNull String remotePath) throws IOException {
        // Type is read with lstat on the canonicalized path, falling back to the original when
        // canonicalize gives null. A regular file is fetched by the original path. A directory is
        // only created locally unless recursive is set. Other types transfer nothing, and
        // localFile is returned in every case.
        try (final ISFTPClient sftpClient = sshClient.newSFTPClient()) {
            final FileAttributes attrs = sftpClient.lstat(
            NullChecking.neverNullOr(sftpClient.canonicalize(remotePath), remotePath));
            final FileMode.Type type = attrs.getMode().getType();
            switch (type) {
                case REGULAR -> scpPullFile(sftpClient, localFile, remotePath);
                case DIRECTORY -> {
                    if (localFile.isFile()) {
                        throw new IOException(String.format(
                        "SFTP pull failed because remote path (%s) is a directory while local path (%s) is a file",
                        remotePath, localFile.getPath()));
                    }
                    ensureLocalDir(localFile);
                    if (recursive) {
                        scpPullDir(sftpClient, localFile, remotePath);
                    }
                }
                default -> {
                }
            }
            return localFile;
        }
    }

    @Override
    public @NonNull String scpPush(final @NonNull File localFile, final @NonNull String remotePath)
    throws IOException {
        try (final ISFTPClient sftpClient = sshClient.newSFTPClient()) {
            // Uploads first, then asks the server for the canonical form of the target, returning
            // the given path if none comes back.
            sftpClient.put(localFile.getCanonicalPath(), remotePath);
            // And then also figure out what the remote canonical path is since it
            // could be a shortcut to a new location
            final String canonicalRemotePath = sftpClient.canonicalize(remotePath);

            return NullChecking.neverNullOr(canonicalRemotePath, remotePath);
        }
    }
}
