/*
 * Contract for the TCP sub-view. It has five editable fields (host, port, arguments, alias and
 * SSL) and a launcher derived from them, which may be null. setSelectedDeviceIfPresent fills those
 * fields from a device.
 */
package com.belbelio.streamline.ui.vm;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableObjectValue;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The view model of the TCP sub-view: a gatord reached at a host and port.
 */
public interface ILandingPageTcpSubViewViewModel {
    @NonNull
    ObservableObjectValue<@Nullable ITcpTargetLauncher> activeTargetLauncherProperty();

    /** Takes over a device handed from another sub-view. */
    void setSelectedDeviceIfPresent(@NonNull ITargetDevice device);

    @NonNull
    StringProperty hostProperty();

    /**
     * The port is held as text, not a number; it is left to whoever builds the launcher to
     * interpret it.
     */
    @NonNull
    StringProperty portProperty();

    @NonNull
    StringProperty commandArgumentsProperty();

    @NonNull
    StringProperty deviceAliasProperty();

    @NonNull
    BooleanProperty sslProperty();
}
