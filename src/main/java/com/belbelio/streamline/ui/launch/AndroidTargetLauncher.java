/*
 * Connects to gatord for a package on an Android device reached through adb. connect starts gatord
 * on the device under the chosen root wrapping and waits for it. It then forwards a local port to
 * gatord's port and opens a connection on the loopback address. The returned connection's close
 * removes the forward and stops gatord. When the launch option is set, connect then starts the
 * activity chosen through DebuggablePackage, whose values must be set before connect. Any failure
 * undoes the steps already taken before the exception passes on.
 */
package com.belbelio.streamline.ui.launch;

import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.adb.AdbCommandRunner;
import com.belbelio.streamline.deviceconn.adb.AdbDeviceRootMode;
import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner.WrapMode;
import com.belbelio.streamline.deviceconn.adb.utils.AdbRedirects;
import com.belbelio.streamline.deviceconn.adb.utils.AdbRedirects.AdbRedirect;
import com.belbelio.streamline.deviceconn.lib.EscapeUtils;
import com.belbelio.streamline.deviceconn.lib.IProcessInteractiveCommand;
import com.belbelio.streamline.ui.vm.GatordConnection;
import com.belbelio.streamline.ui.vm.IAndroidPackage;
import com.belbelio.streamline.ui.vm.IAndroidTargetLauncher;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A package on an Android device reached through adb; the activity and its arguments are set just
 * before the launch.
 */
public final class AndroidTargetLauncher implements IAndroidTargetLauncher {
    /** Where gatord is on the device. */
    public static final @NonNull String GATORD_PATH = "/data/local/tmp/gatord";
    /** The port gatord listens on, on the device. */
    public static final int GATORD_PORT = 8080;

    /**
     * May be null; connect then fails with an IOException before touching the device.
     */
    private final @Nullable File adb;
    private final @NonNull String serialNumber;
    private final @NonNull IAndroidPackage androidPackage;
    private final boolean launchOption;
    private final @NonNull AdbDeviceRootMode rootMode;
    private final @NonNull Supplier<@NonNull ResolutionMode> resolutionMode;
    /**
     * There is one instance per launcher, so settings made through getDebuggablePackage are the
     * ones connect reads.
     */
    private final @NonNull DebuggablePackage debuggablePackage = new DebuggablePackage();

    /**
     * The factory of the Android sub-view, with the adb to reach the device through.
     *
     * @param adb the adb executable
     * @param serialNumber the adb serial of the device
     * @param androidPackage the package to start
     * @param launchOption whether to start the package with the capture
     * @param rootMode how commands get root on the device
     * @param resolutionMode the resolution mode kept for the device, read when a capture starts
     */
    public AndroidTargetLauncher(@Nullable File adb, @NonNull String serialNumber,
            @NonNull IAndroidPackage androidPackage, boolean launchOption, @NonNull AdbDeviceRootMode rootMode,
            @NonNull Supplier<@NonNull ResolutionMode> resolutionMode) {
        this.adb = adb;
        this.serialNumber = serialNumber;
        this.androidPackage = androidPackage;
        this.launchOption = launchOption;
        this.rootMode = rootMode;
        this.resolutionMode = resolutionMode;
    }

    /** The activity and arguments to start. */
    public final class DebuggablePackage implements IDebuggablePackage {
        private @NonNull String overrideActivity = "";
        /**
         * False until setOverrideActivity says otherwise, so the package's own activity is used by
         * default.
         */
        private boolean override;
        private @NonNull String arguments = "";

        @Override
        public void setOverrideActivity(@NonNull String activityName, boolean override) {
            this.overrideActivity = activityName;
            this.override = override;
        }

        @Override
        public void setActivityArguments(@NonNull String args) {
            this.arguments = args;
        }

        /** @return the activity to start: the override if set, else the package's */
        public @NonNull String getActivityToStart() {
            return override ? overrideActivity : androidPackage.getActivityName();
        }

        public @NonNull String getActivityArguments() {
            return arguments;
        }
    }

    @Override
    public @NonNull DebuggablePackage getDebuggablePackage() {
        return debuggablePackage;
    }

    @Override
    public @NonNull ResolutionMode getResolutionMode() {
        // Calls the supplier every time, so the value is whatever the supplier gives at the moment
        // of asking.
        return resolutionMode.get();
    }

    @Override
    public @NonNull String getDescription() {
        return androidPackage.getPackageName() + " @ " + serialNumber;
    }

    /**
     * Starts gatord on the device in the root mode, forwards a local port to it, connects, then starts the
     * activity with its arguments if the launch option is set. Closing the connection removes the forward and
     * stops gatord.
     */
    @Override
    public @NonNull GatordConnection connect() throws IOException {
        // Copied to a local so the null check holds for the rest of the method.
        File adbPath = adb;
        if (adbPath == null) {
            throw new IOException("no adb");
        }
        AdbCommandRunner runner = new AdbCommandRunner(adbPath, serialNumber);
        // Only USE_SU_0 and USE_SU_C change the wrapping; every other root mode runs gatord with
        // the default wrapping.
        WrapMode mode = switch (rootMode) {
        case USE_SU_0 -> WrapMode.SU_0;
        case USE_SU_C -> WrapMode.SU_C;
        default -> WrapMode.DEFAULT;
        };
        // Started outside the try, so if starting throws there is nothing yet to undo.
        IProcessInteractiveCommand gatord = runner.runInteractiveCommand(mode, GATORD_PATH, "-p",
                Integer.toString(GATORD_PORT));
        // Stays null until the forward exists, which tells the catch block whether there is a
        // forward to remove.
        AdbRedirect forward = null;
        GatordConnection connection;
        try {
            GatordConnection.awaitStart(gatord);
            // Local port 0 is passed, and the port actually used is read back from the redirect
            // below.
            forward = AdbRedirects.forward(runner.getAdbProcessRunner(), serialNumber, 0, GATORD_PORT);
            // An effectively final copy for the close lambda, since forward is assigned twice.
            AdbRedirect started = forward;
            connection = new GatordConnection(GatordConnection.open(InetAddress.getLoopbackAddress().getHostAddress(),
                    forward.getLocalValue().asInt(), false), () -> {
                        try {
                            AdbRedirects.remove(runner.getAdbProcessRunner(), started);
                        } finally {
                            // This runs in the finally, so gatord stops even if removing the
                            // forward throws.
                            GatordConnection.stop(gatord);
                        }
                    });
        } catch (IOException | RuntimeException e) {
            // If awaitStart failed, no forward exists and only gatord is stopped; checked and
            // unchecked failures alike are rethrown unchanged.
            if (forward != null) {
                AdbRedirects.remove(runner.getAdbProcessRunner(), forward);
            }
            GatordConnection.stop(gatord);
            throw e;
        }
        // The activity starts only after the connection is open; if starting it fails, closing the
        // connection removes the forward and stops gatord.
        if (launchOption) {
            try {
                startActivity(runner);
            } catch (IOException | RuntimeException e) {
                connection.close();
                throw e;
            }
        }
        return connection;
    }

    /** Runs "am start -n PACKAGE/ACTIVITY ARGUMENTS", the arguments as the device shell splits them. */
    private void startActivity(@NonNull AdbCommandRunner runner) throws IOException {
        // For package pkg, activity .Main and arguments --ez flag true, the command is am start -n
        // pkg/.Main --ez flag true, with pkg/.Main escaped as one word; blank arguments add
        // nothing.
        String arguments = debuggablePackage.getActivityArguments();
        InteractiveCommandResult result = runner.runCommandAndGetOutput(WrapMode.DEFAULT, "sh", "-c",
                "am start -n " + EscapeUtils.escapeArg(androidPackage.getPackageName() + "/"
                        + debuggablePackage.getActivityToStart()) + (arguments.isBlank() ? "" : " " + arguments));
        // A failed status becomes an IOException carrying the command's errors and output.
        if (!result.status.isSuccessful()) {
            throw new IOException("am start: " + result.errorsAndOutputJoined());
        }
    }
}
