/*
 * Contract the SSH sub-view binds to. It exposes the list of SSH targets, the selected one and the
 * launcher it yields. It also exposes the command fields (path, user, working directory and
 * stop-on-exit) and a status per target. The adb path and help actions appear here too, matching
 * the Android sub-view.
 */
package com.belbelio.streamline.ui.vm;

import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The view model of the SSH sub-view.
 */
public interface ILandingPageSshSubViewViewModel {
    @NonNull
    ObservableObjectValue<@Nullable ISshTargetLauncher> activeTargetLauncherProperty();

    @NonNull
    ObservableObjectValue<@Nullable File> adbToolPathProperty();

    /**
     * Takes the table's current selection, which may be null, and answers whether the view may
     * move focus to an entry.
     */
    boolean canFocusOnDeviceTableEntry(@Nullable ISshTargetLauncher currentTableSelection);

    /**
     * Declared as ObjectProperty of String rather than StringProperty, with non-null values; the
     * two properties below follow the same pattern.
     */
    @NonNull
    ObjectProperty<@NonNull String> commandPathTextProperty();

    @NonNull
    ObjectProperty<@NonNull String> commandUserNameTextProperty();

    @NonNull
    ObjectProperty<@NonNull String> commandWorkingDirTextProperty();

    @NonNull
    BooleanProperty commandStopOnExitProperty();

    @NonNull
    ObservableList<@NonNull ISshTargetLauncher> detectedDevicesProperty();

    @NonNull
    ObservableBooleanValue disableDeviceTableSelectionProperty();

    void doShowAdbPathConfigurationPreference();

    void resetAdbPathToDefault();

    void doShowAndroidTargetHelp();

    void doShowStreamlineMeTargetHelp();

    void doShowLinuxTargetHelp();

    @NonNull
    ObservableBooleanValue hasValidAdbToolPathSetProperty();

    @NonNull
    ObjectProperty<@Nullable ISshTargetLauncher> selectedDetectedDeviceProperty();

    /**
     * Selects the given target only if it is already in the list; otherwise the selection is meant
     * to stay as it is.
     */
    void setSelectedDeviceIfPresent(@NonNull ISshTargetLauncher targetDevice);

    void doShowSSHConfiguration(@Nullable ISshTargetLauncher sshTarget);

    void removeDevices(@NonNull ObservableList<ISshTargetLauncher> devices);

    /**
     * Both this and removeDevices take a whole observable list of launchers rather than one
     * target.
     */
    void updateDevices(@NonNull ObservableList<@NonNull ISshTargetLauncher> devices);

    boolean handleGatordRunningStates();

    /**
     * Accepts null, unlike ISshDeviceModel.getStatusPropertyFor, yet still returns an observable
     * value.
     */
    @NonNull
    ObservableValue<SshDeviceStatus> getStatusPropertyFor(@Nullable ISshTargetLauncher launcher);
}
