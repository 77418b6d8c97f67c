/*
 * Contract for background status checks of SSH targets. The caller passes the live target list,
 * the selection property and a way to run work on the UI thread. It gets back a property holding
 * the selected target's status. Per-target status and stopping gatord are separate calls.
 */
package com.belbelio.streamline.ui.vm;

import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Checks the state of SSH targets in the background.
 */
public interface ISshDeviceModel {
    /**
     * Starts checking the listed targets.
     *
     * @return the status of the selected target, never null
     */
    @NonNull
    ObjectProperty<@NonNull SshDeviceStatus> startCheckingDeviceStatuses(
            @NonNull ObservableList<@NonNull ISshTargetLauncher> devices,
            @NonNull ObjectProperty<@Nullable ISshTargetLauncher> selected,
            @NonNull Consumer<@NonNull Runnable> runOnUIThread);

    /** Stops gatord on the target with the device's address; called on the UI thread. */
    boolean doKillGatordOnDevice(@NonNull ITargetDevice device);

    /**
     * Requires a non-null launcher; the sub-view view model's method of the same name also accepts
     * null.
     */
    @NonNull
    ObservableValue<SshDeviceStatus> getStatusPropertyFor(@NonNull ISshTargetLauncher launcher);
}
