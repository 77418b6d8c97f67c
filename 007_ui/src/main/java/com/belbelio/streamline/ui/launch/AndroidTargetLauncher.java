package com.belbelio.streamline.ui.launch;

import com.belbelio.streamline.deviceconn.adb.AdbDeviceRootMode;
import com.belbelio.streamline.ui.vm.IAndroidPackage;
import com.belbelio.streamline.ui.vm.IAndroidTargetLauncher;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A package on an Android device reached through adb; the activity and its arguments are set just
 * before the launch.
 */
public final class AndroidTargetLauncher implements IAndroidTargetLauncher {
    private final @NonNull String serialNumber;
    private final @NonNull IAndroidPackage androidPackage;
    private final @NonNull DebuggablePackage debuggablePackage = new DebuggablePackage();

    /**
     * The factory of the Android sub-view.
     *
     * @param serialNumber the adb serial of the device
     * @param androidPackage the package to start
     * @param launchOption whether to start the package with the capture
     * @param rootMode how commands get root on the device
     */
    public AndroidTargetLauncher(@NonNull String serialNumber, @NonNull IAndroidPackage androidPackage,
            boolean launchOption, @NonNull AdbDeviceRootMode rootMode) {
        this.serialNumber = serialNumber;
        this.androidPackage = androidPackage;
    }

    /** The activity and arguments to start. */
    public final class DebuggablePackage implements IDebuggablePackage {
        private @NonNull String overrideActivity = "";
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
    public @NonNull String getDescription() {
        return androidPackage.getPackageName() + " @ " + serialNumber;
    }
}
