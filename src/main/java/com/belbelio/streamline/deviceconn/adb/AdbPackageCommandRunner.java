/*
 * Runs commands as one application package. It starts run-as on the device with the package name,
 * the wrapper path, a -d directory argument and sh -c, and puts a second decoder adapter around
 * the result. The given runner has already stripped the outer wrapper encoding, so each command
 * passes through two decoders before its lines reach the caller. runCommandAndGetOutput builds on
 * runInteractiveCommand: it waits, collects output and error lines, and closes the command through
 * try-with-resources.
 */
package com.belbelio.streamline.deviceconn.adb;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger.IByteConsumer;
import com.belbelio.streamline.deviceconn.lib.EscapeUtils;
import com.belbelio.streamline.deviceconn.lib.IProcessInteractiveCommand;
import com.belbelio.streamline.deviceconn.lib.TerminalWrapperDecoderInteractiveCommandAdapter;
import com.belbelio.streamline.deviceconn.lib.TerminalWrapperDecoderInteractiveCommandAdapter.IRemoteKiller;
import com.belbelio.utils.NullChecking;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Runs commands as a package through "run-as PKG", under the copy of the terminal wrapper in the
 * package's directory, through sh -c. The runner given decodes the outer wrapper; the output it gives is still that
 * of the inner wrapper, decoded here.
 */
public final class AdbPackageCommandRunner implements IAdbPackageCommandRunner {
    /**
     * Runs a command on the device, decoding the outer terminal wrapper.
     */
    @FunctionalInterface
    public interface ICommandRunner {
        @NonNull IProcessInteractiveCommand run(@NonNull String command, @NonNull String @NonNull [] arguments)
                throws IOException;
    }

    private final @NonNull String packageName;
    /**
     * Passed to the wrapper as the value after -d.
     */
    private final @NonNull String packageDirectory;
    /**
     * Path of the wrapper as run-as sees it; it becomes run-as's second argument, after the
     * package name.
     */
    private final @NonNull String terminalWrapperCommand;
    /**
     * Handed unchanged to every decoder adapter built here.
     */
    private final @NonNull IRemoteKiller killer;
    private final @NonNull ICommandRunner runner;

    public AdbPackageCommandRunner(@NonNull String packageName, @NonNull String packageDirectory,
            @NonNull String terminalWrapperCommand, @NonNull IRemoteKiller killer, @NonNull ICommandRunner runner) {
        this.packageName = packageName;
        this.packageDirectory = packageDirectory;
        this.terminalWrapperCommand = terminalWrapperCommand;
        this.killer = killer;
        this.runner = runner;
    }

    @Override
    public @NonNull InteractiveCommandResult runCommandAndGetOutput(@NonNull String command,
            @NonNull String @NonNull... arguments) throws IOException {
        try (IProcessInteractiveCommand cmd = runInteractiveCommand(command, arguments)) {
            // Waits for exit before the status is read; neverNull on the next line relies on the
            // command having ended by then.
            final var lines = cmd.collectAllRemainingOutputAndWaitForExit();
            return new InteractiveCommandResult(NullChecking.neverNull(cmd.getExitCode()), lines, cmd.getErrorLines());
        }
    }

    @Override
    public @NonNull IProcessInteractiveCommand runInteractiveCommand(@NonNull String command,
            @NonNull String @NonNull... arguments) throws IOException {
        // As in the DEFAULT wrap mode, the command reaches sh -c with each word intact.
        final String[] runAsArgs = { packageName, terminalWrapperCommand, "-d", packageDirectory, "sh", "-c",
                EscapeUtils.escapeAdbShellExecArg(command, arguments) };
        // Both flags are false, as in TerminalWrapperCommandRunner.runInteractiveCommand, so lines
        // are collected; the null byte consumers mean no streamed copy of the decoded bytes is
        // kept.
        return new TerminalWrapperDecoderInteractiveCommandAdapter(runner.run("run-as", runAsArgs), false, false,
                () -> IByteConsumer.NULL_BYTE_CONSUMER, () -> IByteConsumer.NULL_BYTE_CONSUMER, killer);
    }
}
