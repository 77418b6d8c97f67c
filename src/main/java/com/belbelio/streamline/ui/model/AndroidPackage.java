/*
 * A record of a package, one of its launchable activities and whether it is debuggable, shown in
 * lists as "package / activity".
 */
package com.belbelio.streamline.ui.model;

import com.belbelio.streamline.ui.vm.IAndroidPackage;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A launchable activity of an installed package.
 *
 * @param getPackageName the package
 * @param getActivityName the activity
 * @param getStatus whether it is debuggable
 */
public record AndroidPackage(@NonNull String getPackageName, @NonNull String getActivityName,
        @NonNull Status getStatus) implements IAndroidPackage {
    @Override
    public String toString() {
        // For example "com.ex / .Main (not debuggable)"; debuggable entries have no suffix.
        return getPackageName + " / " + getActivityName
                + (getStatus == Status.DEBUGGABLE ? "" : " (not debuggable)");
    }
}
