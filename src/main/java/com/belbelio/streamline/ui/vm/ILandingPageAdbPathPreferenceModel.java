/*
 * Contract for the adb path setting. Observers watch the current path, which may be null, and a
 * separate validity flag. The two actions let the user choose a path or go back to the default.
 */
package com.belbelio.streamline.ui.vm;

import java.io.File;

import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The adb executable the Android sub-view uses, as set in the preferences.
 */
public interface ILandingPageAdbPathPreferenceModel {
    @NonNull
    ObservableObjectValue<@Nullable File> adbToolPathProperty();

    /**
     * Kept separate from the path, since a non-null path need not be a valid one.
     */
    @NonNull
    ObservableBooleanValue hasValidAdbToolPathSetProperty();

    /** Lets the user choose the adb path. */
    void doShowAdbPathConfigurationPreference();

    /** Sets the path back to the adb found on the search path. */
    void resetAdbPathToDefault();
}
