package com.belbelio.streamline.ui.launch;

import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;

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
        return config.username() + "@" + config.hostname() + ":" + config.port();
    }

    /** @return the command that starts gatord, run instead of the gatord path if set */
    public @NonNull String getCommandPath() {
        return commandPath;
    }

    @Override
    public @NonNull String getDescription() {
        return config.id();
    }

    @Override
    public String toString() {
        return config.id() + " (" + getTargetAddress() + ")";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SshTargetLauncher s && s.config.equals(config) && s.gatorPort == gatorPort
                && s.gatorPath.equals(gatorPath) && s.fromDefaults == fromDefaults && s.commandPath.equals(commandPath)
                && s.workingDir.equals(workingDir) && s.userName.equals(userName) && s.stopOnExit == stopOnExit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(config, Integer.valueOf(gatorPort), gatorPath, commandPath, workingDir, userName);
    }
}
