/*
 * Extends IBasicInteractiveShell with the user's home directory and the same scpPull and scpPush
 * signatures as IBasicSshDeviceConnection, but no port forwards.
 */
package com.belbelio.streamline.deviceconn.ssh;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Runs commands on an SSH target and copies files to and from it.
 */
public interface ISshCommandRunner extends IBasicInteractiveShell {
    @NonNull String getUserHome() throws IOException;

    @NonNull File scpPull(boolean recursive, @NonNull File localFile, @NonNull String remotePath) throws IOException;

    @NonNull String scpPush(@NonNull File localFile, @NonNull String remotePath) throws IOException;
}
