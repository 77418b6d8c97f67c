/*
 * Holds helpers for the landing pages.
 */
package com.belbelio.streamline.ui.utils;

import javafx.application.Platform;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Helpers of the landing pages.
 */
public final class LandingPagesUiUitility {
    private LandingPagesUiUitility() {
    }

    /**
     * Runs the task on the JavaFX thread: now if called there, later otherwise.
     *
     * @param task the task
     */
    public static void runLater(@NonNull Runnable task) {
        // Running at once on the JavaFX thread keeps the task's effects in order with the caller's
        // own later steps there.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }
}
