/*
 * Callback surface the landing-page view models call for anything outside themselves. It covers
 * stored preferences: the global advanced mode, per-device resolution and Mali-counter choices,
 * and the argument history. It also covers modal dialogs, help pages, and showing the capture
 * start for a given launcher.
 */
package com.belbelio.streamline.ui.vm;

import com.belbelio.streamline.common.report.model.ResolutionMode;

import java.util.List;

import javafx.collections.ObservableList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * What the landing page asks of the program: its preferences, dialogs and the capture start.
 */
public interface ILandingPageActionHandler {
    boolean isAdvancedConfigModePreferred();

    void setAdvancedConfigModePreference(boolean advanced);

    /**
     * Keyed by device, so each Android device keeps its own resolution and, below, its own
     * Mali-counter choice.
     */
    @NonNull
    ResolutionMode getResolutionMode(@NonNull IAndroidTargetDevice device);

    void setResolutionMode(@NonNull IAndroidTargetDevice device, @NonNull ResolutionMode mode);

    boolean getProfileWithMaliCounters(@NonNull IAndroidTargetDevice device);

    void setProfileWithMaliCounters(@NonNull IAndroidTargetDevice device, boolean profile);

    void showAdvancedSettings();

    void showCounterConfiguration(@NonNull ITargetLauncher launcher);

    void showStartCapture(@NonNull ITargetLauncher launcher);

    /**
     * Both the array and each element may be null, so callers check both levels.
     */
    @Nullable
    ISshTargetLauncher @Nullable [] getCachedTargets();

    void showAndroidTargetHelp();

    void showStreamlineMeTargetHelp();

    void showLinuxTargetHelp();

    /** Edits the target, changing the live list. */
    void showSSHConfiguration(@NonNull ObservableList<@NonNull ISshTargetLauncher> targets,
            @Nullable ISshTargetLauncher target);

    /**
     * The flags choose which buttons are hidden; a null result is allowed alongside the three enum
     * values.
     */
    @Nullable
    GatordRunningErrorDialogResult showGatorRunningErrorDialog(@NonNull String title, @NonNull String header,
            @NonNull String body, @NonNull GatordRunningErrorDialogFlags flags);

    boolean isDefaultAdbValid();

    /**
     * Registers a Runnable for history refreshes; getApplicationArgumentsHistory returns the list
     * to read afterwards.
     */
    void setApplicationArgumentsHistoryRefreshCallback(@NonNull Runnable callback);

    @NonNull
    List<@NonNull String> getApplicationArgumentsHistory();

    void setApplicationArgumentsHistory(@NonNull List<@NonNull String> history);
}
