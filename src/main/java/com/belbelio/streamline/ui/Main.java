/*
 * Starts the desktop program, with JavaFX running inside SWT's event loop on the main thread. main
 * creates the SWT display, passes its event procedure to JavaFX through system properties and
 * starts JavaFX. The JavaFX startup task builds the landing page with createLanding and shows it.
 * main then pumps SWT events until that window closes, and exits the process. createLanding wires
 * the preference, device and SSH models, the launcher factories and the action handler into one
 * view model and view.
 */
package com.belbelio.streamline.ui;

import com.belbelio.streamline.ui.launch.AndroidTargetLauncher;
import com.belbelio.streamline.ui.launch.SshTargetLauncher;
import com.belbelio.streamline.ui.launch.TcpTargetLauncher;
import com.belbelio.streamline.ui.model.AdbPathPreferenceModel;
import com.belbelio.streamline.ui.model.AndroidDeviceModel;
import com.belbelio.streamline.ui.model.SshDeviceModel;
import com.belbelio.streamline.ui.part.LandingPageActionHandler;
import com.belbelio.streamline.ui.part.LandingPageMessages;
import com.belbelio.streamline.ui.part.LandingPageSettings;
import com.belbelio.streamline.ui.part.LandingPageView;
import com.belbelio.streamline.ui.utils.LandingPagesUiUitility;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;
import com.belbelio.streamline.ui.vm.LandingPageSceneViewModel;

import java.lang.reflect.Field;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.widgets.Display;

/**
 * Starts the program: a window showing the landing page.
 */
public final class Main {
    private Main() {
    }

    /**
     * The landing page with the models it is bound to, kept alive together (the bindings listen
     * weakly).
     *
     * @param viewModel the landing page's view model
     * @param view the view bound to it
     * @param hasActiveCapture whether a capture runs
     * @param adbPathModel the adb path preference
     * @param androidDeviceModel the Android devices
     * @param sshDeviceModel the SSH targets' states
     */
    public record Landing(@NonNull LandingPageSceneViewModel viewModel, @NonNull LandingPageView view,
            @NonNull SimpleBooleanProperty hasActiveCapture, @NonNull AdbPathPreferenceModel adbPathModel,
            @NonNull AndroidDeviceModel androidDeviceModel, @NonNull SshDeviceModel sshDeviceModel) {
    }

    /**
     * Joins the landing page's models, view models and view; on the JavaFX thread.
     *
     * @param settings the preferences
     * @param handler the actions of the page
     * @return the landing page
     */
    public static @NonNull Landing createLanding(@NonNull LandingPageSettings settings,
            @NonNull LandingPageActionHandler handler) {
        // The handler owns this property; the same instance goes to the view model and to the
        // returned Landing.
        SimpleBooleanProperty hasActiveCapture = handler.hasActiveCaptureProperty();
        AdbPathPreferenceModel adbPathModel = new AdbPathPreferenceModel(settings);
        AndroidDeviceModel androidDeviceModel = new AndroidDeviceModel(LandingPagesUiUitility::runLater);
        SshDeviceModel sshDeviceModel = new SshDeviceModel();
        // The Android factory reads the adb path once, when a launcher is made. It gives the
        // launcher a supplier that asks the handler for that serial's resolution mode on each
        // call.
        LandingPageSceneViewModel vm = new LandingPageSceneViewModel(handler, hasActiveCapture,
                SshTargetLauncher::create, TcpTargetLauncher::create,
                (serial, androidPackage, launchOption, rootMode) -> new AndroidTargetLauncher(
                        adbPathModel.adbToolPathProperty().get(), serial, androidPackage, launchOption, rootMode,
                        () -> handler.getResolutionMode(serial)),
                androidDeviceModel,
                sshDeviceModel, adbPathModel);
        // Every change to the detected SSH targets passes the whole current list to the handler.
        vm.getSshSubViewViewModel().detectedDevicesProperty()
                .addListener((ListChangeListener<ISshTargetLauncher>) c -> handler.keepTargets(c.getList()));
        return new Landing(vm, new LandingPageView(vm), hasActiveCapture, adbPathModel, androidDeviceModel,
                sshDeviceModel);
    }

    /**
     * Runs the landing page window until it is closed. JFace dialogs (MessageDialog) and JavaFX share one
     * thread: SWT's display owns the GTK event loop, and JavaFX runs inside it, handing the events of SWT's
     * windows on to SWT.
     *
     * @param args not used
     * @throws ReflectiveOperationException when SWT's event procedure can't be read
     */
    public static void main(String[] args) throws ReflectiveOperationException {
        Display display = new Display();
        Field eventProc = Display.class.getDeclaredField("eventProc");
        eventProc.setAccessible(true);
        // Both properties are set before Platform.startup so that JavaFX sees them when it starts.
        System.setProperty("javafx.embed.isEventThread", "true");
        System.setProperty("javafx.embed.eventProc", String.valueOf(eventProc.get(display)));
        // A one-slot array lets the startup lambda hand the stage back, since lambdas cannot
        // assign captured locals.
        Stage[] window = new Stage[1];
        Platform.startup(() -> {
            // SWT's loop, not JavaFX, ends with the window
            Platform.setImplicitExit(false);
            Stage stage = new Stage();
            LandingPageSettings settings = new LandingPageSettings(LandingPageSettings.defaultFile());
            Landing landing = createLanding(settings, new LandingPageActionHandler(settings));
            // Storing the Landing on the stage keeps its models reachable for as long as the stage
            // is.
            stage.setUserData(landing);
            stage.setScene(new Scene(landing.view(), 1000, 640));
            stage.setTitle(LandingPageMessages.TITLE);
            stage.show();
            window[0] = stage;
        });
        // Keeps dispatching while the stage is not yet created and then while it is showing;
        // hiding the stage ends the loop.
        while ((window[0] == null) || window[0].isShowing()) {
            if (!display.readAndDispatch()) {
                // With no event waiting, it sleeps until the next one instead of spinning.
                display.sleep();
            }
        }
        display.dispose();
        // ends the background threads (device scans, adb shells) too
        System.exit(0);
    }
}
