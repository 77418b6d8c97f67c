/*
 * Contract for the adb-backed Android device model. The view model sets an adb path, asks for
 * devices and then, for a chosen device, asks for its packages. Meanwhile it observes the scan
 * flag and the latest browser exception. The device callback may be called again on each later
 * scan, so it must handle repeated lists.
 */
package com.belbelio.streamline.ui.vm;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Lists Android devices and their packages through adb. Callbacks and the exception property
 * fire on the UI thread; the scan flag may fire on any thread.
 */
public interface IAndroidDeviceModel {
    /** The result of setting a new adb path. */
    enum ADBPathChangeOutcome {
        SUCCESS, FAILURE, NULL_PATH
    }

    /**
     * Returns one of three enum outcomes and declares no checked exception, so callers branch on
     * the result.
     */
    @NonNull
    ADBPathChangeOutcome handleADBPathChange(@Nullable File adb);

    /** Lists the devices, now and on each later scan. */
    void requestDevices(@NonNull Consumer<@NonNull List<@NonNull IAndroidTargetDevice>> callback);

    @NonNull
    ObservableBooleanValue scanActiveProperty();

    @NonNull
    ObservableObjectValue<? extends @Nullable Throwable> targetBrowserExceptionProperty();

    boolean doKillGatordOnDevice(@NonNull IAndroidTargetDevice device);

    boolean isPackageInstalled(@NonNull String serial, IAndroidTargetDevice.@NonNull RunAsInfo runAsInfo);

    void cancelPackageListing();

    /**
     * The two booleans are passed through to the listing; results arrive through callback, and
     * cancelPackageListing is the matching call to stop a listing.
     */
    void requestPackageList(boolean forceRefresh, boolean onlyDebuggable, @NonNull IAndroidTargetDevice device,
            @NonNull IPackageRefreshCallback callback);
}
