/*
 * Read-only view of one launchable activity: the package and activity names say what to start, and
 * the status tells whether the package is debuggable.
 */
package com.belbelio.streamline.ui.vm;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A launchable activity of a package installed on an Android device.
 */
public interface IAndroidPackage {
    /** Whether the package can be profiled without root. */
    enum Status {
        DEBUGGABLE, NOT_DEBUGGABLE
    }

    @NonNull
    Status getStatus();

    @NonNull
    String getPackageName();

    @NonNull
    String getActivityName();
}
