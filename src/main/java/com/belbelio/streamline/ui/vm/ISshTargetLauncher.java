/*
 * Contract for an SSH target launcher. It carries the parsed SSH config entry it came from,
 * gatord's port, path and defaults flag, and a user@host:port address.
 */
package com.belbelio.streamline.ui.vm;

import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser;

import org.eclipse.jdt.annotation.NonNull;

/**
 * An SSH target: an entry of the target list and, with the command settings, the launcher.
 */
public interface ISshTargetLauncher extends ITargetLauncher {
    /**
     * SSHTargetConfig is nested in OpenSSHConfigParser, so the type annotation sits before the
     * nested name.
     */
    OpenSSHConfigParser.@NonNull SSHTargetConfig getSSHTargetConfig();

    /** @return the port gatord listens on, on the target */
    int getGatorPortNumeric();

    /** @return the path of gatord on the target */
    @NonNull
    String getGatorPath();

    /** @return {@code true} if the gatord settings are the defaults, not edited by the user */
    boolean isFromDefaults();

    /** @return user@host:port */
    @NonNull
    String getTargetAddress();
}
