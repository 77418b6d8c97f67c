/*
 * Keeps the adb executable the UI uses as an observable property. The property starts from the
 * stored setting or, when there is none, from a search of PATH and the Android SDK variables. A
 * binding on that property tells the view whether the current file is a valid adb. The dialog,
 * setAdbPath and the reset write the setting and the property together so the two stay in step.
 */
package com.belbelio.streamline.ui.model;

import com.belbelio.streamline.deviceconn.adb.AdbProcessRunner;
import com.belbelio.streamline.ui.part.LandingPageMessages;
import com.belbelio.streamline.ui.part.LandingPageSettings;
import com.belbelio.streamline.ui.vm.ILandingPageAdbPathPreferenceModel;

import java.io.File;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TextInputDialog;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The adb path preference: the path stored in the settings, else the adb found on the search path.
 */
public final class AdbPathPreferenceModel implements ILandingPageAdbPathPreferenceModel {
    /** The settings key of the adb path. */
    public static final @NonNull String ADB_PATH = "android.adbPath";

    private final @NonNull LandingPageSettings settings;
    private final @NonNull SimpleObjectProperty<@Nullable File> adbToolPath = new SimpleObjectProperty<>();
    /**
     * Recomputed only when adbToolPath changes; a null file gives false without calling
     * isValidAdb.
     */
    private final @NonNull BooleanBinding hasValidAdbToolPath = Bindings.createBooleanBinding(
            () -> adbToolPath.get() != null && AdbProcessRunner.isValidAdb(adbToolPath.get().getPath()), adbToolPath);

    /**
     * @param settings the store of the path
     */
    public AdbPathPreferenceModel(@NonNull LandingPageSettings settings) {
        this.settings = settings;
        String path = settings.get(ADB_PATH);
        // A stored path is used as it stands, even if the file is gone; only a missing setting
        // starts the search.
        adbToolPath.set(path != null ? new File(path) : findDefaultAdb());
    }

    /** @return adb on PATH, else in ANDROID_HOME or ANDROID_SDK_ROOT's platform-tools, else null */
    public static @Nullable File findDefaultAdb() {
        String path = System.getenv("PATH");
        if (path != null) {
            // PATH entries are tried in order and the first executable regular file wins, so with
            // "/opt/sdk:/usr/bin" an adb in /opt/sdk is preferred.
            for (String dir : path.split(File.pathSeparator)) {
                File adb = new File(dir, "adb");
                if (adb.isFile() && adb.canExecute()) {
                    return adb;
                }
            }
        }
        // The SDK variables are consulted only when PATH held no adb, ANDROID_HOME before
        // ANDROID_SDK_ROOT.
        for (String env : new String[] { "ANDROID_HOME", "ANDROID_SDK_ROOT" }) {
            String home = System.getenv(env);
            if (home != null && new File(home, "platform-tools/adb").canExecute()) {
                return new File(home, "platform-tools/adb");
            }
        }
        return null;
    }

    /** Stores and uses the path. */
    public void setAdbPath(@NonNull File adb) {
        // The setting is written before the property changes, so listeners of the property already
        // find the new path stored.
        settings.set(ADB_PATH, adb.getPath());
        adbToolPath.set(adb);
    }

    @Override
    public @NonNull SimpleObjectProperty<@Nullable File> adbToolPathProperty() {
        return adbToolPath;
    }

    @Override
    public @NonNull BooleanBinding hasValidAdbToolPathSetProperty() {
        return hasValidAdbToolPath;
    }

    @Override
    public void doShowAdbPathConfigurationPreference() {
        File current = adbToolPath.get();
        TextInputDialog dialog = new TextInputDialog(current != null ? current.getPath() : "");
        dialog.setTitle(LandingPageMessages.ADB_PATH_TITLE);
        dialog.setHeaderText(null);
        dialog.setContentText(LandingPageMessages.ADB_PATH_PROMPT);
        // Cancel gives an empty result and blank text is filtered out, so neither changes
        // anything; other text is stripped before it becomes the path.
        dialog.showAndWait().filter(s -> !s.isBlank()).ifPresent(s -> setAdbPath(new File(s.strip())));
    }

    @Override
    public void resetAdbPathToDefault() {
        // Clearing the stored key makes the next construction search again instead of using an old
        // path.
        settings.set(ADB_PATH, null);
        adbToolPath.set(findDefaultAdb());
    }
}
