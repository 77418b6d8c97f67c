/*
 * A mutable view of one device from a scan: the serial is fixed, and the other fields are replaced
 * by acceptChangesFrom, so an instance the UI already holds can take a newer scan's values. Only
 * the status is a JavaFX property that views can observe. equals and hashCode use the serial
 * alone, so a rescanned device matches its earlier instance.
 */
package com.belbelio.streamline.ui.model;

import com.belbelio.streamline.deviceconn.adb.AdbDeviceRootMode;
import com.belbelio.streamline.ui.vm.IAndroidTargetDevice;

import java.util.Optional;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An Android device as last probed through adb; equal by serial number.
 */
public final class AndroidTargetDevice implements IAndroidTargetDevice {
    private final @NonNull String serialNumber;
    /**
     * The only observable field; it is set last in acceptChangesFrom, so its listeners already see
     * the other new values.
     */
    private final @NonNull SimpleObjectProperty<@NonNull Status> status;
    private @NonNull String model;
    private @NonNull AdbDeviceRootMode rootMode;
    private boolean maliGpu;
    private @Nullable RunAsInfo runAsInfo;

    /**
     * @param serialNumber the adb serial
     * @param model the product model, may be empty
     * @param status the state
     * @param rootMode how commands get root
     * @param maliGpu whether the device has a Mali GPU
     * @param runAsInfo the run-as gatord, if one runs
     */
    public AndroidTargetDevice(@NonNull String serialNumber, @NonNull String model, @NonNull Status status,
            @NonNull AdbDeviceRootMode rootMode, boolean maliGpu, @Nullable RunAsInfo runAsInfo) {
        this.serialNumber = serialNumber;
        this.model = model;
        this.status = new SimpleObjectProperty<>(status);
        this.rootMode = rootMode;
        this.maliGpu = maliGpu;
        this.runAsInfo = runAsInfo;
    }

    @Override
    public void acceptChangesFrom(@NonNull IAndroidTargetDevice newer) {
        // The cast means the newer device must be an AndroidTargetDevice; any other implementation
        // throws ClassCastException.
        AndroidTargetDevice d = (AndroidTargetDevice) newer;
        model = d.model;
        rootMode = d.rootMode;
        maliGpu = d.maliGpu;
        runAsInfo = d.runAsInfo;
        status.set(d.getStatus());
    }

    @Override
    public @NonNull String getDescription() {
        // Model "M1" and serial "emulator-5554" give "M1 (emulator-5554)"; an empty model gives
        // just the serial.
        return model.isEmpty() ? serialNumber : model + " (" + serialNumber + ")";
    }

    @Override
    public @NonNull String getTargetAddress() {
        return serialNumber;
    }

    @Override
    public @NonNull String getTooltip() {
        return serialNumber + ": " + getStatus();
    }

    @Override
    public boolean isMaliGpuDetected() {
        return maliGpu;
    }

    @Override
    public @NonNull ReadOnlyObjectProperty<@NonNull Status> statusProperty() {
        return status;
    }

    @Override
    public @NonNull Status getStatus() {
        return status.get();
    }

    @Override
    public boolean canProfileNonDebuggableApps() {
        // Any root mode other than NONE counts as able to profile apps that are not debuggable.
        return rootMode != AdbDeviceRootMode.NONE;
    }

    @Override
    public @NonNull AdbDeviceRootMode getDeviceRootMode() {
        return rootMode;
    }

    @Override
    public @NonNull String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public @NonNull Optional<@NonNull RunAsInfo> getRunAsInfo() {
        return Optional.ofNullable(runAsInfo);
    }

    @Override
    public boolean equals(Object o) {
        // Two instances with different status or model are still equal when their serials match.
        return o instanceof AndroidTargetDevice d && d.serialNumber.equals(serialNumber);
    }

    @Override
    public int hashCode() {
        return serialNumber.hashCode();
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
