package com.belbelio.streamline.ui.vm;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A launcher for a package on an Android device reached through adb.
 */
public interface IAndroidTargetLauncher extends ITargetLauncher {
    /**
     * The package to start with the capture; its activity and arguments are read at launch time.
     */
    interface IDebuggablePackage {
        /**
         * @param activityName the activity to start instead of the package's own
         * @param override {@code true} to start activityName
         */
        void setOverrideActivity(@NonNull String activityName, boolean override);

        /** @param args the arguments to start the activity with, "" for none */
        void setActivityArguments(@NonNull String args);
    }

    /** @return the package holder of this launcher */
    @NonNull
    IDebuggablePackage getDebuggablePackage();
}
