package com.belbelio.streamline.deviceconn.adb.utils;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A package installed on a device: its APK location, name, MAIN activities and whether it is
 * debuggable.
 */
public record AdbInstalledPackage(@NonNull String location, @NonNull String name,
        @NonNull Set<@NonNull String> activities, boolean debuggable) {
}
