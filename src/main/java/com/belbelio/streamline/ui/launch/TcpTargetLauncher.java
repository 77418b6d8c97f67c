/*
 * Turns the TCP sub-view's host and port text into a launcher for a gatord that already listens
 * there. create checks and trims the input, getDescription labels the target for the user, and
 * connect opens the connection. The connection's second argument is an empty action, because no
 * process was started here.
 */
package com.belbelio.streamline.ui.launch;

import com.belbelio.streamline.ui.vm.GatordConnection;
import com.belbelio.streamline.ui.vm.ITcpTargetLauncher;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A gatord already running at a host and port.
 *
 * @param host the host name or address
 * @param port the port
 * @param commandArguments the command that gatord runs when the capture starts
 * @param deviceAlias the name the user gave the device, may be empty
 * @param ssl whether to connect with SSL
 */
public record TcpTargetLauncher(@NonNull String host, int port, @NonNull String commandArguments,
        @NonNull String deviceAlias, boolean ssl) implements ITcpTargetLauncher {

    /**
     * The factory of the TCP sub-view.
     *
     * @return the launcher, or {@code null} for an empty host or a port that is not 1 to 65535
     */
    public static @Nullable ITcpTargetLauncher create(@NonNull String host, @NonNull String port,
            @NonNull String commandArguments, @NonNull String deviceAlias, boolean isSsl) {
        // A blank host, including one of only spaces, yields no launcher, not an error.
        if (host.isBlank()) {
            return null;
        }
        int p;
        try {
            // The port text is trimmed first, so " 8080 " parses, while "80a" or an empty field
            // gives null.
            p = Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Only real TCP ports pass: 0 and 70000 both give null.
        if (p < 1 || p > 65535) {
            return null;
        }
        // Only the host is trimmed; the command and the alias are kept exactly as typed.
        return new TcpTargetLauncher(host.trim(), p, commandArguments, deviceAlias, isSsl);
    }

    @Override
    public @NonNull String getDescription() {
        String address = host + ":" + port;
        // For alias "board", host "dev1" and port 8080 this gives "board (dev1:8080)", and with a
        // blank alias just "dev1:8080".
        return deviceAlias.isBlank() ? address : deviceAlias + " (" + address + ")";
    }

    /** Connects to the gatord already running there. */
    @Override
    public @NonNull GatordConnection connect() throws IOException {
        return new GatordConnection(GatordConnection.open(host, port, ssl), () -> {
            // nothing was started
        });
    }
}
