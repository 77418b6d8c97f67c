/*
 * View model of the TCP sub-view. Five JavaFX properties hold the raw field values, and one
 * ObjectBinding turns them into a launcher through the injected factory. A change to any field
 * invalidates the binding, and the next read calls the factory again with trimmed text. So the
 * launcher is always rebuilt, never edited. setSelectedDeviceIfPresent only writes fields, and the
 * binding follows them.
 */
package com.belbelio.streamline.ui.vm;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableObjectValue;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The view model of the TCP sub-view: the launcher follows the host, port, arguments, alias and SSL
 * fields.
 */
public final class LandingPageTcpSubViewViewModel implements ILandingPageTcpSubViewViewModel {
    /** The port gatord listens on by default. */
    public static final @NonNull String DEFAULT_PORT = "8080";

    private final @NonNull SimpleStringProperty host = new SimpleStringProperty("");
    /**
     * Starts at DEFAULT_PORT, so the first factory call gets "8080" unless the user edits the
     * field.
     */
    private final @NonNull SimpleStringProperty port = new SimpleStringProperty(DEFAULT_PORT);
    private final @NonNull SimpleStringProperty commandArguments = new SimpleStringProperty("");
    private final @NonNull SimpleStringProperty deviceAlias = new SimpleStringProperty("");
    private final @NonNull SimpleBooleanProperty ssl = new SimpleBooleanProperty(false);
    /**
     * Recomputed from the five fields and may hold null, since the factory result is nullable.
     */
    private final @NonNull ObjectBinding<@Nullable ITcpTargetLauncher> activeTargetLauncher;

    /**
     * @param actionsHandler the view API
     * @param launcherFactory makes the launcher from the fields
     * @param adbPathModel the adb path model
     */
    public LandingPageTcpSubViewViewModel(@NonNull ILandingPageActionHandler actionsHandler,
            LandingPageSceneViewModel.@NonNull ITcpTargetLauncherFactory launcherFactory,
            @NonNull ILandingPageAdbPathPreferenceModel adbPathModel) {
        // The dependency list after the lambda must name every property the lambda reads. A
        // property left out would leave the launcher stale after that field changes. Whatever the
        // factory returns, including null, becomes the binding's value.
        activeTargetLauncher = Bindings.createObjectBinding(() -> launcherFactory.create(text(host), text(port),
                text(commandArguments), text(deviceAlias), ssl.get()), host, port, commandArguments, deviceAlias, ssl);
    }

    /**
     * Maps null to "" and trims, so "  board1 " becomes "board1" and the factory never sees null
     * or surrounding spaces.
     */
    private static @NonNull String text(@NonNull SimpleStringProperty p) {
        String s = p.get();
        return s == null ? "" : s.trim();
    }

    @Override
    public @NonNull ObservableObjectValue<@Nullable ITcpTargetLauncher> activeTargetLauncherProperty() {
        return activeTargetLauncher;
    }

    @Override
    public void setSelectedDeviceIfPresent(@NonNull ITargetDevice device) {
        // Each set invalidates the binding separately. If a change listener is attached, the
        // factory may run once with the new alias and the old host before the host is set.
        deviceAlias.set(device.getDescription());
        host.set(device.getTargetAddress());
    }

    @Override
    public @NonNull SimpleStringProperty hostProperty() {
        // Returns the concrete SimpleStringProperty, a covariant override of the interface's
        // StringProperty; the other getters do the same.
        return host;
    }

    @Override
    public @NonNull SimpleStringProperty portProperty() {
        return port;
    }

    @Override
    public @NonNull SimpleStringProperty commandArgumentsProperty() {
        return commandArguments;
    }

    @Override
    public @NonNull SimpleStringProperty deviceAliasProperty() {
        return deviceAlias;
    }

    @Override
    public @NonNull SimpleBooleanProperty sslProperty() {
        return ssl;
    }
}
