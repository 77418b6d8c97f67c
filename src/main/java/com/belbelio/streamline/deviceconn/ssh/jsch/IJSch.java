/*
 * Narrows JSch to getSession alone. As a functional interface, any lambda of that shape implements
 * it, and wrap adapts a real JSch with a method reference that forwards each call.
 */
package com.belbelio.streamline.deviceconn.ssh.jsch;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The part of JSch used here.
 */
@FunctionalInterface
public interface IJSch {
    static @NonNull IJSch wrap(@NonNull JSch jsch) {
        return jsch::getSession;
    }

    /**
     * @return an unconnected session for the user at the host and port
     */
    @NonNull Session getSession(@NonNull String username, @NonNull String host, int port) throws JSchException;
}
