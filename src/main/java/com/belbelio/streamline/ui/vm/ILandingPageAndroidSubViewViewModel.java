/*
 * Contract the Android sub-view binds to: device and package lists, the selections, filter and
 * argument fields, flags that disable controls, and the launcher built from the current selection.
 * Packages come in three forms, the raw observable list, a filtered view and a sorted view, so
 * each control binds to the form it needs. The do* methods are the actions behind buttons and
 * links. Argument history is a list with its own filtered view, and storeArguments writes the
 * current arguments back into it.
 */
package com.belbelio.streamline.ui.vm;

import java.io.File;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The view model of the Android sub-view.
 */
public interface ILandingPageAndroidSubViewViewModel {
    @NonNull
    ObservableObjectValue<@Nullable IAndroidTargetLauncher> activeTargetLauncherProperty();

    @NonNull
    ReadOnlyStringProperty adbPathStatusProperty();

    @NonNull
    ObservableObjectValue<@Nullable File> adbToolPathProperty();

    @NonNull
    StringProperty applicationFilterTextProperty();

    @NonNull
    ObservableList<@NonNull IAndroidTargetDevice> detectedDevicesProperty();

    @NonNull
    ObservableList<@NonNull IAndroidPackage> detectedPackagesProperty();

    /**
     * Read-only, so the view can observe this flag and the two below but only the view model
     * changes them.
     */
    @NonNull
    ReadOnlyBooleanProperty deviceScanActive();

    @NonNull
    ReadOnlyBooleanProperty disableRefreshDevicesProperty();

    @NonNull
    ReadOnlyBooleanProperty disableRefreshPackagesProperty();

    void doRefreshPackages();

    void doScanForDevices();

    void doShowAdbPathConfigurationPreference();

    void resetAdbPathToDefault();

    void doShowAndroidTargetHelp();

    /**
     * A FilteredList is a live view over its source list and follows its changes, so callers bind
     * to it rather than copying it.
     */
    @NonNull
    FilteredList<@NonNull IAndroidPackage> filteredPackagesProperty();

    boolean handleGatordRunningStates();

    @NonNull
    ObservableBooleanValue hasValidAdbToolPathSetProperty();

    @NonNull
    ReadOnlyStringProperty noPackagesPlaceholderTextProperty();

    /**
     * Writable float for the progress indicator, shown or hidden through showProgressProperty.
     */
    @NonNull
    FloatProperty progressProperty();

    @NonNull
    ObjectProperty<@Nullable IAndroidTargetDevice> selectedDeviceProperty();

    @NonNull
    ObjectProperty<@Nullable IAndroidPackage> selectedPackageProperty();

    /**
     * The consumer receives an IAndroidTargetDevice, which is also an ITargetDevice, so it can be
     * passed on to the TCP view model's setSelectedDeviceIfPresent.
     */
    void setSwitchToTcpCallback(@NonNull Consumer<@NonNull IAndroidTargetDevice> switchToTcp);

    BooleanProperty showDebuggablePackagesProperty();

    @NonNull
    BooleanProperty showProgressProperty();

    @NonNull
    SortedList<@NonNull IAndroidPackage> sortedDetectedPackageProperty();

    @NonNull
    BooleanProperty uiElementDisableProperty();

    /**
     * Pairs with overrideActivityNameProperty: the name is only meant to take effect when this
     * flag is true, matching IDebuggablePackage.setOverrideActivity.
     */
    @NonNull
    BooleanProperty overrideActivityProperty();

    @NonNull
    StringProperty overrideActivityNameProperty();

    @NonNull
    StringProperty applicationArgumentsProperty();

    @NonNull
    BooleanProperty showResetAdbLink();

    /**
     * Mutable history list; storeArguments is the call that changes it from the current arguments.
     */
    @NonNull
    ObservableList<@NonNull String> applicationArgumentsHistoryProperty();

    @NonNull
    FilteredList<@NonNull String> filteredApplicationArgumentsHistoryProperty();

    /** Puts the current arguments at the front of the stored history. */
    void storeArguments();
}
