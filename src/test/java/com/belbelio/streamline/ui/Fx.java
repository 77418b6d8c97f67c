/*
 * Starts the JavaFX platform once, when the class is first used, and gives tests two ways onto its
 * thread. call runs code there and returns its result or throws its exception; waitFor polls a
 * condition there until it holds. RecordingHandler swaps the landing's dialogs for a scripted
 * answer function and records capture starts and finished folders. It hands them to the real
 * handler only when capture or importCaptures is set. settings builds settings in a test folder
 * with SSH config and adb pointed at files that do not exist.
 */
package com.belbelio.streamline.ui;

import com.belbelio.streamline.ui.part.LandingPageActionHandler;
import com.belbelio.streamline.ui.part.LandingPageSettings;
import com.belbelio.streamline.ui.vm.ITargetLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.control.Dialog;

/**
 * Test support: runs code on the JavaFX thread, and a handler that records its dialogs and capture
 * starts instead of showing them.
 */
public final class Fx {
    static {
        // no lambda of this class here: it would wait for this class's initialisation
        CountDownLatch started = new CountDownLatch(1);
        // startup throws IllegalStateException when the toolkit is already running, and the latch
        // is then released by hand.
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException e) {
            started.countDown();
        }
        // Without this, closing the last window, such as a report, would end the JavaFX thread,
        // and every later call would time out.
        Platform.setImplicitExit(false);
        try {
            // Blocks class initialisation until the toolkit is up, so no test posts work before it
            // is ready.
            started.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private Fx() {
    }

    /** Runs the code on the JavaFX thread and returns its result. */
    public static <T> T call(Callable<T> code) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Catches Throwable, so assertion errors thrown inside the code reach the caller
                // as well.
                result.complete(code.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // get wraps the code's exception in ExecutionException and throws TimeoutException after
        // 30 s if the JavaFX thread never runs it.
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Waits up to 30 s for the condition, checked on the JavaFX thread. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each check is a full call, queued behind earlier JavaFX work, with 100 ms between
        // checks. A condition that throws ends the wait with that exception instead of being
        // retried.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); System.nanoTime() < end; Thread.sleep(100)) {
            if (call(condition)) {
                return;
            }
        }
        throw new AssertionError("condition not met in 30 s");
    }

    /** A handler whose dialogs are recorded and answered by a function. */
    public static final class RecordingHandler extends LandingPageActionHandler {
        public final List<Dialog<?>> dialogs = new ArrayList<>();
        public final List<ITargetLauncher> started = new ArrayList<>();
        /**
         * The default reply is empty, as if every dialog were closed without a choice.
         */
        public Function<Dialog<?>, Optional<?>> answer = d -> Optional.empty();

        public RecordingHandler(LandingPageSettings settings) {
            super(settings);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected <R> Optional<R> showDialog(Dialog<R> dialog) {
            // The dialog is never shown; it is recorded, and answer's reply is cast unchecked to
            // the dialog's result type.
            dialogs.add(dialog);
            return (Optional<R>) answer.apply(dialog);
        }

        /** Whether a start captures; else it is only recorded. */
        public boolean capture;
        /**
         * A blocking queue, so a test thread can wait with a bounded poll for a folder handed over
         * from the capture side.
         */
        public final BlockingQueue<File> finished = new LinkedBlockingQueue<>();

        @Override
        public void showStartCapture(ITargetLauncher launcher) {
            // Recorded first, so the start is listed whether or not it captures.
            started.add(launcher);
            if (capture) {
                super.showStartCapture(launcher);
            }
        }

        /** Whether a finished capture is also imported and opened in a report window. */
        public boolean importCaptures;

        @Override
        protected void captureFinished(File captureFolder) {
            // Queued before the import, so a test waiting on the folder can go on while the report
            // window still opens.
            finished.add(captureFolder);
            if (importCaptures) {
                super.captureFinished(captureFolder);
            }
        }
    }

    /** @return settings in the folder, with no SSH config and no adb unless given */
    public static LandingPageSettings settings(File dir) {
        LandingPageSettings settings = new LandingPageSettings(new File(dir, "settings.properties"));
        // Both paths name files the tests never create, so no SSH hosts and no adb are found
        // unless a test sets them.
        settings.set(LandingPageActionHandler.SSH_CONFIG, new File(dir, "no-ssh-config").getPath());
        settings.set(com.belbelio.streamline.ui.model.AdbPathPreferenceModel.ADB_PATH, new File(dir, "no-adb").getPath());
        return settings;
    }
}
