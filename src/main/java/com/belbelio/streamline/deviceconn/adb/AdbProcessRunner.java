/*
 * Wraps an adb executable so that commands run through a shared ProcessCommandRunner with the
 * executable's absolute path put first. The constructor checks the file before anything else: it
 * must be an executable regular file, and running "version" must succeed within the timeout and
 * print the "android debug bridge version" banner, otherwise it throws IOException. tryCreate and
 * isValidAdb build on that constructor, giving null for a null or empty path and false for a
 * failed check. Each run method forwards its arguments after the adb path to the same runner.
 */
package com.belbelio.streamline.deviceconn.adb;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;
import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger;
import com.belbelio.streamline.deviceconn.lib.IProcessInteractiveCommand;
import com.belbelio.streamline.deviceconn.lib.ProcessCommandRunner;
import com.belbelio.utils.function.IThrowingSupplier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final public class AdbProcessRunner implements IAdbProcessRunner {

    /**
     * Timeout in milliseconds for the "version" probe run by the constructor.
     */
    static final int TIMEOUT = 1000;

    /**
     * Gives false both when tryCreate returns null for a null or empty path and when construction
     * throws, since FileNotFoundException and a failed version probe are both IOExceptions.
     */
    public static boolean isValidAdb(@Nullable String pathToAdb) {
        IAdbProcessRunner runner = null;
        try {
            runner = tryCreate(pathToAdb);
        } catch (IOException e) {
            return false;
        }
        return runner != null;
    }

    /**
     * Only a non-empty path is tried, so a runner returned here has already passed the
     * constructor's file and version checks.
     */
    public static @Nullable IAdbProcessRunner tryCreate(@Nullable String pathToAdb)
            throws IOException {
        if ((pathToAdb != null) && !pathToAdb.isEmpty()) {
            return new AdbProcessRunner(new File(pathToAdb));
        }
        return null;
    }

    private final @NonNull File adbPath;
    private final @NonNull ProcessCommandRunner processCommandRunner;

    public AdbProcessRunner(@NonNull File adbPath) throws IOException {
        // Runs commands from the user's home directory with no log directory.
        this(adbPath, new File(System.getProperty("user.home")), null);
    }

    public AdbProcessRunner(@NonNull File adbPath,
            @NonNull File workingDirectory,
            @Nullable File logDirectory) throws IOException {
        if (adbPath.isFile() && adbPath.canExecute()) {
            this.adbPath = adbPath;
            // Must be assigned before the version probe, because runCommandWithTimeoutAndGetOutput
            // delegates to this runner.
            this.processCommandRunner = new ProcessCommandRunner(workingDirectory, logDirectory);
            // Check the version
            final IBasicInteractiveShell.InteractiveCommandResult versionResult =
                    runCommandWithTimeoutAndGetOutput(TIMEOUT, TimeUnit.MILLISECONDS, "version");

            // Lower-cases the joined errors and output before searching, so the banner is accepted
            // in any case and from either stream.
            boolean invalidAdbVersionOutput =
                    !versionResult.errorsAndOutputJoined().toLowerCase().contains(
                            "android debug bridge version");
            boolean adbVersionUnsuccessful = !versionResult.status.isSuccessful();

            if (adbVersionUnsuccessful || invalidAdbVersionOutput) {
                throw new IOException("adb check with version option has failed with status: "
                        + versionResult.status + ", output "
                        + versionResult.errorsAndOutputJoined());
            }
        } else {
            // Reached when the path is missing, is a directory or is not executable.
            throw new FileNotFoundException(adbPath.getAbsolutePath());
        }
    }

    @Override
    public IBasicInteractiveShell.@NonNull InteractiveCommandResult runCommandAndGetOutput(
            @NonNull String @NonNull ... commandAndArgs) throws IOException {
        // Puts the adb path first, so callers pass only adb's own arguments, e.g. ("devices") runs
        // "adb devices".
        return processCommandRunner.runCommandAndGetOutput(adbPath.getAbsolutePath(), commandAndArgs);

    }

    @Override
    public IBasicInteractiveShell.@NonNull InteractiveCommandResult runCommandWithTimeoutAndGetOutput(long timeout,
            @NonNull TimeUnit unit,
            @NonNull String @NonNull ... commandAndArgs)
            throws IOException {
        return processCommandRunner.runCommandWithTimeoutAndGetOutput(timeout,
                unit,
                adbPath.getAbsolutePath(),
                commandAndArgs);
    }

    @Override
    public IBasicInteractiveShell.@NonNull InteractiveCommandResult runCommandAndGetOutputAsStream(
            @NonNull IThrowingSupplier<AbstractAsyncByteReaderLineReaderAndLogger.@NonNull IByteConsumer, IOException> stdOutConsumerFactory,
            @NonNull String @NonNull ... commandAndArgs)
            throws IOException {
        // Builds the full argument list with the adb path first and adds no environment entries.
        // Standard output bytes go to consumers made by the caller's factory, while error bytes go
        // to the null consumer.
        return processCommandRunner.runCommandWithEnvAndGetOutput(Collections.emptyMap(),
                Stream.concat(Stream.of(adbPath.getAbsolutePath()), Arrays.stream(commandAndArgs)).toList(),
                true,
                false,
                stdOutConsumerFactory,
                () -> AbstractAsyncByteReaderLineReaderAndLogger.IByteConsumer.NULL_BYTE_CONSUMER);
    }

    @Override
    public @NonNull IProcessInteractiveCommand runInteractiveCommand(
            @NonNull String @NonNull ... commandAndArgs) throws IOException {
        return processCommandRunner.runInteractiveCommand(adbPath.getAbsolutePath(), commandAndArgs);
    }

}
