/*
 * Contract for an Android device seen through adb. On top of the common device view it adds a
 * serial number, a root mode, optional run-as gatord info and an observable status.
 * canListPackages gates package listing on that status. Because equality is by serial,
 * acceptChangesFrom lets an instance already held take over the state of the same device from a
 * newer scan.
 */
package com.belbelio.streamline.ui.vm;

import com.belbelio.streamline.deviceconn.adb.AdbDeviceRootMode;

import java.util.Optional;

import javafx.beans.property.ReadOnlyObjectProperty;

import org.eclipse.jdt.annotation.NonNull;

/**
 * An Android device listed by adb; equal by serial number, whatever its status.
 */
public interface IAndroidTargetDevice extends ITargetDevice {
    /** The state of a device. */
    enum Status {
        AVAILABLE, AVAILABLE_GATORD_RUNNING_PACKAGE, AVAILABLE_BUT_OUTDATED_CONFIGURATION_XML,
        UNAVAILABLE_GATORD_RUNNING, UNAVAILABLE_INVALID_VERSION_KILLABLE, UNAVAILABLE_INVALID_VERSION_UNKILLABLE,
        UNAVAILABLE_OFFLINE, UNAVAILABLE_UNAUTHORIZED;

        /** @return {@code true} if adb can reach the device's package manager */
        public boolean canListPackages() {
            // Only offline and unauthorized devices are excluded; for example
            // UNAVAILABLE_GATORD_RUNNING still returns true.
            return this != UNAVAILABLE_OFFLINE && this != UNAVAILABLE_UNAUTHORIZED;
        }
    }

    /**
     * A gatord that runs as a package (run-as), waiting for a process.
     *
     * @param packageName the package gatord runs as
     * @param waitProcess the process gatord waits for
     */
    record RunAsInfo(@NonNull String packageName, @NonNull String waitProcess) {
        /**
         * Returns waitProcess unchanged; no command text is built around it.
         */
        public @NonNull String getWaitProcessCommand() {
            return waitProcess;
        }
    }

    boolean isMaliGpuDetected();

    /** Takes the state of a newer listing of the same device. */
    void acceptChangesFrom(@NonNull IAndroidTargetDevice newer);

    @NonNull
    ReadOnlyObjectProperty<@NonNull Status> statusProperty();

    @NonNull
    Status getStatus();

    boolean canProfileNonDebuggableApps();

    @NonNull
    AdbDeviceRootMode getDeviceRootMode();

    @NonNull
    String getSerialNumber();

    @NonNull
    Optional<@NonNull RunAsInfo> getRunAsInfo();
}
