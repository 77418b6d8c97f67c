/*
 * Describes one SSH target and connects to gatord on it. The public constructor makes a list entry
 * with empty command settings, while create adds the command path, working directory, user and
 * stop-on-exit choice. connect picks a free local port, logs in with that port forwarded to the
 * gatord port, runs gatord through a shell and opens a connection on the loopback address. The
 * connection's close stops gatord when asked to and logs out. On failure, the steps already taken
 * are undone in reverse order.
 */
package com.belbelio.streamline.ui.launch;

import com.belbelio.streamline.deviceconn.lib.EscapeUtils;
import com.belbelio.streamline.deviceconn.lib.IProcessInteractiveCommand;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser;
import com.belbelio.streamline.deviceconn.ssh.SshDeviceConnection;
import com.belbelio.streamline.ui.model.SshDeviceModel;
import com.belbelio.streamline.ui.vm.GatordConnection;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;

import com.jcraft.jsch.JSchException;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An SSH target: as a list entry it holds the target and its gatord settings; the factory adds the
 * command settings to make the launcher.
 */
public final class SshTargetLauncher implements ISshTargetLauncher {
    /** The port gatord listens on by default. */
    public static final int DEFAULT_GATOR_PORT = 8080;
    /** The gatord started when no other path is set. */
    public static final @NonNull String DEFAULT_GATOR_PATH = "gatord";

    private final OpenSSHConfigParser.@NonNull SSHTargetConfig config;
    private final int gatorPort;
    private final @NonNull String gatorPath;
    private final boolean fromDefaults;
    /**
     * An empty command path or user name means gatorPath or the login user; an empty working
     * directory adds no cd.
     */
    private final @NonNull String commandPath;
    private final @NonNull String workingDir;
    private final @NonNull String userName;
    private final boolean stopOnExit;

    /**
     * A list entry.
     *
     * @param config the target from the SSH config
     * @param gatorPort the gatord port on the target
     * @param gatorPath the gatord path on the target
     * @param fromDefaults whether the gatord settings are the defaults
     */
    public SshTargetLauncher(OpenSSHConfigParser.@NonNull SSHTargetConfig config, int gatorPort,
            @NonNull String gatorPath, boolean fromDefaults) {
        // List entries start with no command settings and with stop on exit set.
        this(config, gatorPort, gatorPath, fromDefaults, "", "", "", true);
    }

    private SshTargetLauncher(OpenSSHConfigParser.@NonNull SSHTargetConfig config, int gatorPort,
            @NonNull String gatorPath, boolean fromDefaults, @NonNull String commandPath, @NonNull String workingDir,
            @NonNull String userName, boolean stopOnExit) {
        this.config = config;
        this.gatorPort = gatorPort;
        this.gatorPath = gatorPath;
        this.fromDefaults = fromDefaults;
        this.commandPath = commandPath;
        this.workingDir = workingDir;
        this.userName = userName;
        this.stopOnExit = stopOnExit;
    }

    /**
     * The factory of the SSH sub-view, in the order its caller passes the values.
     *
     * @return the launcher
     */
    public static @Nullable ISshTargetLauncher create(OpenSSHConfigParser.@NonNull SSHTargetConfig config,
            @NonNull String commandPath, @NonNull String workingDir, @NonNull String userName, int gatorPort,
            @NonNull String gatorPath, boolean stopOnExit, boolean fromDefaults) {
        // The arguments are passed on in the constructor's order, which differs from this
        // method's.
        return new SshTargetLauncher(config, gatorPort, gatorPath, fromDefaults, commandPath, workingDir, userName,
                stopOnExit);
    }

    @Override
    public OpenSSHConfigParser.@NonNull SSHTargetConfig getSSHTargetConfig() {
        return config;
    }

    @Override
    public int getGatorPortNumeric() {
        return gatorPort;
    }

    @Override
    public @NonNull String getGatorPath() {
        return gatorPath;
    }

    @Override
    public boolean isFromDefaults() {
        return fromDefaults;
    }

    @Override
    public @NonNull String getTargetAddress() {
        // User root, host board and port 22 give root@board:22.
        return config.username() + "@" + config.hostname() + ":" + config.port();
    }

    @Override
    public @NonNull String getDescription() {
        return config.id();
    }

    /**
     * Logs in, forwards a free local port to the gatord port, and starts gatord there: the command path if set,
     * else the gatord path, with "-p PORT", in the working directory if set, as the user if set and not the login
     * user (through su). Closing the connection stops gatord if "stop on exit" is set, and logs out.
     */
    @Override
    public @NonNull GatordConnection connect() throws IOException {
        int local;
        // Binding port 0 on loopback yields a free port; the socket closes before the forward uses
        // that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            local = free.getLocalPort();
        }
        TIntIntMap ports = new TIntIntHashMap();
        // Keyed by the gatord port on the target, with the local port as the value.
        ports.put(gatorPort, local);
        SshDeviceConnection ssh;
        try {
            ssh = new SshDeviceConnection(SshDeviceModel.configuration(config), null, ports);
        } catch (JSchException e) {
            // Wrapped so that callers only deal with IOException.
            throw new IOException(e);
        }
        try {
            // With working directory /opt/g, no command path, gatorPath gatord and port 8080, this
            // is cd /opt/g && exec gatord -p 8080, with the paths escaped; exec makes gatord
            // replace the shell process.
            String command = (workingDir.isBlank() ? "" : "cd " + EscapeUtils.escapeArg(workingDir) + " && ")
                    + "exec " + EscapeUtils.escapeArg(commandPath.isBlank() ? gatorPath : commandPath) + " -p " + gatorPort;
            // the runner's commands run under the terminal wrapper, which can interrupt and kill them
            IProcessInteractiveCommand gatord = (IProcessInteractiveCommand) (userName.isBlank()
                    || userName.equals(config.username()) ? ssh.runInteractiveCommand("sh", "-c", command)
                            : ssh.runInteractiveCommand("su", userName, "-s", "/bin/sh", "-c", command));
            try {
                GatordConnection.awaitStart(gatord);
                return new GatordConnection(GatordConnection.open(InetAddress.getLoopbackAddress().getHostAddress(),
                        local, false), () -> {
                            try {
                                // gatord keeps running after close unless stop on exit is set; the
                                // session is closed in the finally either way.
                                if (stopOnExit) {
                                    GatordConnection.stop(gatord);
                                }
                            } finally {
                                close(ssh);
                            }
                        });
            } catch (IOException | RuntimeException e) {
                // Stops gatord here, and the outer catch then logs out, so teardown runs in
                // reverse order of setup.
                GatordConnection.stop(gatord);
                throw e;
            }
        } catch (IOException | RuntimeException e) {
            // Also reached by rethrows from the inner catch.
            close(ssh);
            throw e;
        }
    }

    private static void close(@NonNull SshDeviceConnection ssh) throws IOException {
        try {
            ssh.close();
        } catch (Exception e) {
            // An IOException passes through as is; any other exception from close is wrapped in
            // one.
            throw e instanceof IOException io ? io : new IOException(e);
        }
    }

    @Override
    public String toString() {
        // For id board this gives board (root@board:22).
        return config.id() + " (" + getTargetAddress() + ")";
    }

    @Override
    public boolean equals(Object o) {
        // Compares all eight fields, so a list entry and a launcher from create for the same
        // target differ unless their command settings also match.
        return o instanceof SshTargetLauncher s && s.config.equals(config) && s.gatorPort == gatorPort
                && s.gatorPath.equals(gatorPath) && s.fromDefaults == fromDefaults && s.commandPath.equals(commandPath)
                && s.workingDir.equals(workingDir) && s.userName.equals(userName) && s.stopOnExit == stopOnExit;
    }

    @Override
    public int hashCode() {
        // Leaves out fromDefaults and stopOnExit; this stays consistent with equals, since equal
        // launchers still hash alike.
        return Objects.hash(config, Integer.valueOf(gatorPort), gatorPath, commandPath, workingDir, userName);
    }
}
