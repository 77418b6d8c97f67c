/*
 * Extends the basic shell with adb operations on one device, which is identified by its serial.
 * These cover command runs in a chosen WrapMode (blocking, streamed, asynchronous or interactive),
 * file push and pull, root detection, port forwarding and package runs through runAs. The
 * overloads without a WrapMode come from the interactive-shell form. The static detectRootMode is
 * a probe that any implementation can reuse; it relies only on runCommandAndGetOutput.
 */
package com.belbelio.streamline.deviceconn.adb;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;
import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger.IByteConsumer;
import com.belbelio.streamline.deviceconn.lib.AsyncCommandFuture;
import com.belbelio.streamline.deviceconn.lib.IProcessInteractiveCommand;
import com.belbelio.utils.function.IThrowingSupplier;

import gnu.trove.map.TIntIntMap;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Runs commands on one Android device through adb.
 */
public interface IAdbCommandRunner extends IBasicInteractiveShell {
    /**
     * How a command is started under the terminal wrapper: through sh -c (DEFAULT), as is (PLAIN),
     * or as root through "su 0" or "su -c".
     */
    enum WrapMode {
        DEFAULT,
        PLAIN,
        SU_0,
        SU_C,
    }

    /**
     * Finds how the device gives root, by running "id -u" plainly, then through each form of su.
     */
    static @NonNull AdbDeviceRootMode detectRootMode(@NonNull IAdbCommandRunner runner) throws IOException {
        // modes and rootModes are parallel arrays: entry i of one matches entry i of the other,
        // and their order decides which mode is reported when several would give root.
        final WrapMode[] modes = { WrapMode.DEFAULT, WrapMode.SU_0, WrapMode.SU_C };
        final AdbDeviceRootMode[] rootModes = { AdbDeviceRootMode.DEFAULTS_TO_ROOT, AdbDeviceRootMode.USE_SU_0,
                AdbDeviceRootMode.USE_SU_C };
        for (int i = 0; i < modes.length; i++) {
            // A run with a non-successful status only fails the check below and the loop goes on;
            // an IOException ends the whole probe.
            final InteractiveCommandResult result = runner.runCommandAndGetOutput(modes[i], "id", "-u");
            // Root counts only when exactly one output line reads 0 after trimming, so any extra
            // line makes that mode count as not root; e.g. output ["0"] under SU_0 returns
            // USE_SU_0 without trying SU_C.
            if (result.status.isSuccessful() && (result.output.size() == 1) && result.output.get(0).trim().equals("0")) {
                return rootModes[i];
            }
        }
        // Also reached when every mode ran but none printed a lone 0.
        return AdbDeviceRootMode.NONE;
    }

    @NonNull File adbPull(boolean recursive, @NonNull File localFile, @NonNull String remotePath) throws IOException;

    @NonNull String adbPush(@NonNull File localFile, @NonNull String remotePath) throws IOException;

    @NonNull AdbDeviceRootMode detectRootMode() throws IOException;

    @NonNull IAdbProcessRunner getAdbProcessRunner();

    @NonNull String getDeviceSerial();

    boolean isRootAs(@NonNull WrapMode wrapMode) throws IOException;

    @Nullable String pushAsTempFile(@NonNull File localFile) throws IOException;

    @NonNull IAdbPackageCommandRunner runAs(@NonNull String packageName) throws IOException;

    @NonNull InteractiveCommandResult runCommandAndGetOutput(@NonNull WrapMode wrapMode, @NonNull String command,
            @NonNull String @NonNull... arguments) throws IOException;

    @NonNull InteractiveCommandResult runCommandAndGetOutputAsStream(
            @NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> stdOutConsumerFactory,
            @NonNull String command, @NonNull String @NonNull... arguments) throws IOException;

    @NonNull InteractiveCommandResult runCommandAndGetOutputAsStream(@NonNull WrapMode wrapMode,
            @NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> stdOutConsumerFactory,
            @NonNull String command, @NonNull String @NonNull... arguments) throws IOException;

    @NonNull AsyncCommandFuture runCommandAsync(@NonNull WrapMode wrapMode, @NonNull String command,
            @NonNull String @NonNull... arguments) throws IOException;

    /**
     * Redeclares the shell method without a wrap mode; this interface does not fix which mode it
     * uses.
     */
    @Override
    @NonNull IProcessInteractiveCommand runInteractiveCommand(@NonNull String command,
            @NonNull String @NonNull... arguments) throws IOException;

    @NonNull IProcessInteractiveCommand runInteractiveCommand(@NonNull WrapMode wrapMode, @NonNull String command,
            @NonNull String @NonNull... arguments) throws IOException;

    void setPortForwards(@NonNull TIntIntMap portsToForward) throws IOException;
}
