/*
 * A smaller view of a runner bound to one package: runCommandAndGetOutput waits and collects
 * everything, while runInteractiveCommand returns a live command that the caller must close.
 */
package com.belbelio.streamline.deviceconn.adb;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.lib.IProcessInteractiveCommand;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Runs commands on an Android device as an application package (run-as).
 */
public interface IAdbPackageCommandRunner {
    @NonNull InteractiveCommandResult runCommandAndGetOutput(@NonNull String command,
            @NonNull String @NonNull... arguments) throws IOException;

    @NonNull IProcessInteractiveCommand runInteractiveCommand(@NonNull String command,
            @NonNull String @NonNull... arguments) throws IOException;
}
