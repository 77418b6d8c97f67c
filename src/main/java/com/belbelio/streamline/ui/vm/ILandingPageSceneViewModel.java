/*
 * Contract for the landing page as a whole. It owns the three sub-view view models and tracks
 * which sub-view is active. It exposes one active launcher together with flags that disable the
 * settings, counter and capture actions. The do* methods run those actions, and the mode switches
 * are writable properties the page binds to.
 */
package com.belbelio.streamline.ui.vm;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ObservableObjectValue;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The view model of the landing page.
 */
public interface ILandingPageSceneViewModel {
    @NonNull
    ObjectProperty<@NonNull SubView> activeSubViewProperty();

    @NonNull
    BooleanProperty inAdvancedMode();

    @NonNull
    BooleanProperty profileWithMaliCountersInBasicMode();

    @NonNull
    BooleanProperty isHighRes();

    /**
     * Typed as the common ITargetLauncher so it can hold a TCP, Android or SSH launcher, while
     * each sub-view exposes its own subtype.
     */
    @NonNull
    ObservableObjectValue<@Nullable ITargetLauncher> activeTargetLauncherProperty();

    @NonNull
    ReadOnlyBooleanProperty disableAdvancedSettingsProperty();

    @NonNull
    ReadOnlyBooleanProperty disableCounterConfigurationProperty();

    @NonNull
    ReadOnlyBooleanProperty disableStartCaptureProperty();

    void doAdvancedSettings();

    boolean isAdvancedConfigModePreferred();

    void doCounterConfiguration();

    void doStartCapture();

    /**
     * Each getter returns the view model of one SubView constant: TCP, ANDROID and SSH.
     */
    @NonNull
    ILandingPageTcpSubViewViewModel getTcpSubViewViewModel();

    @NonNull
    ILandingPageAndroidSubViewViewModel getAndroidSubViewViewModel();

    @NonNull
    ILandingPageSshSubViewViewModel getSshSubViewViewModel();

    @NonNull
    ReadOnlyBooleanProperty isMaliGpuDetected();
}
