/*
 * Drives the landing page's Android sub-view end to end on the JavaFX thread through Fx. It runs
 * against an adb program copied or linked into a temporary folder, whose devices/<serial>/packages
 * file lists the packages it reports. Each test builds settings in that folder, creates the
 * landing with Main.createLanding and a RecordingHandler, then sets view-model properties and
 * reads results back. Anything filled in by background device scans is waited for with Fx.waitFor.
 * The handler records capture starts and dialogs instead of running or showing them, and its
 * answer function scripts the dialog replies.
 */
package com.belbelio.streamline.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.ui.launch.AndroidTargetLauncher;
import com.belbelio.streamline.ui.model.AdbPathPreferenceModel;
import com.belbelio.streamline.ui.part.GatordRunningErrorDialogMessages;
import com.belbelio.streamline.ui.part.LandingPageSettings;
import com.belbelio.streamline.ui.vm.IAndroidPackage;
import com.belbelio.streamline.ui.vm.IAndroidTargetDevice;
import com.belbelio.streamline.ui.vm.ILandingPageAndroidSubViewViewModel;
import com.belbelio.streamline.ui.vm.LandingPageSceneViewModel;
import com.belbelio.streamline.ui.vm.SubView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AndroidLandingTest {
    @TempDir
    Path dir;

    /**
     * Keeps the list order, so comparing against a List.of literal also checks the sorted order.
     */
    private static List<String> names(List<IAndroidPackage> packages) {
        return packages.stream().map(IAndroidPackage::getPackageName).toList();
    }

    @Test
    void devicesAndDebuggablePackagesAreListedAndTheLauncherGetsTheActivityAndArguments() throws Exception {
        Path adb = dir.resolve("adb");
        // COPY_ATTRIBUTES carries over the source file's permissions, so the copy stays executable
        // and the landing can run it as adb.
        Files.copy(Path.of("stubs/adb"), adb, StandardCopyOption.COPY_ATTRIBUTES);
        // One folder per device serial; emulator-5554 is the only one, so it is the device the
        // sub-view picks by itself.
        Path device = Files.createDirectories(dir.resolve("devices/emulator-5554"));
        // The third field is 1 for com.ex.app and com.ex.game and 0 for com.ex.shop, and
        // com.ex.shop is the package later reported NOT_DEBUGGABLE. With the debuggable filter on,
        // only the first two are listed.
        Files.writeString(device.resolve("packages"), "com.ex.app 10057 1 com.ex.app.Main\n"
                + "com.ex.game 10058 1 .Game\ncom.ex.shop 10059 0 .Shop\n");
        // Fx.settings points adb at a missing file; the next line replaces that with the copied
        // program.
        LandingPageSettings settings = Fx.settings(dir.toFile());
        settings.set(AdbPathPreferenceModel.ADB_PATH, adb.toString());
        // capture is left false, so doStartCapture only records the launcher in handler.started
        // and nothing connects.
        Fx.RecordingHandler handler = new Fx.RecordingHandler(settings);
        Main.Landing landing = Fx.call(() -> Main.createLanding(settings, handler));
        LandingPageSceneViewModel vm = landing.viewModel();
        ILandingPageAndroidSubViewViewModel a = vm.getAndroidSubViewViewModel();
        // Properties are only changed on the JavaFX thread; the package list that fills in after
        // the switch is waited for below.
        Fx.call(() -> {
            vm.activeSubViewProperty().set(SubView.ANDROID);
            return null;
        });

        // the only device is chosen, and its debuggable packages listed, sorted
        Fx.waitFor(() -> a.sortedDetectedPackageProperty().size() == 2);
        // The filter ignores case: "GAM" leaves only com.ex.game. Clearing it and turning off
        // showDebuggablePackages adds com.ex.shop, which sorts last.
        Fx.call(() -> {
            assertEquals("emulator-5554", a.selectedDeviceProperty().get().getSerialNumber());
            assertEquals(List.of("com.ex.app", "com.ex.game"), names(a.sortedDetectedPackageProperty()));
            a.applicationFilterTextProperty().set("GAM");
            assertEquals(List.of("com.ex.game"), names(a.sortedDetectedPackageProperty()));
            a.applicationFilterTextProperty().set("");
            a.showDebuggablePackagesProperty().set(false);
            return null;
        });
        Fx.waitFor(() -> a.sortedDetectedPackageProperty().size() == 3);
        Fx.call(() -> {
            // Sorted by name, the three are com.ex.app, com.ex.game, com.ex.shop, so index 2 is
            // com.ex.shop.
            IAndroidPackage shop = a.sortedDetectedPackageProperty().get(2);
            assertEquals(IAndroidPackage.Status.NOT_DEBUGGABLE, shop.getStatus());
            a.selectedPackageProperty().set(shop);
            // not debuggable on a device without root: no launcher
            assertTrue(vm.disableStartCaptureProperty().get());
            // Index 0 is com.ex.app; the override replaces its own activity com.ex.app.Main. The
            // start passes the arguments on unchanged and adds them to the history.
            a.selectedPackageProperty().set(a.sortedDetectedPackageProperty().get(0));
            a.overrideActivityProperty().set(true);
            a.overrideActivityNameProperty().set("com.ex.app.Other");
            a.applicationArgumentsProperty().set("-x 1");
            vm.doStartCapture();
            // With capture off, the single start above is the first and only entry, and it is the
            // Android launcher.
            AndroidTargetLauncher launcher = (AndroidTargetLauncher) handler.started.get(0);
            assertEquals("com.ex.app.Other", launcher.getDebuggablePackage().getActivityToStart());
            assertEquals("-x 1", launcher.getDebuggablePackage().getActivityArguments());
            assertEquals(List.of("-x 1"), a.applicationArgumentsHistoryProperty());
            return null;
        });

        // the view shows the device chosen
        ListView<?> devices = landing.view().lookupAll(".list-view").stream().map(l -> (ListView<?>) l)
                .filter(l -> l.getItems() == a.detectedDevicesProperty()).findFirst().orElseThrow();
        // The device ListView is found by identity of its items list with detectedDevicesProperty,
        // so other list views on the page are skipped. Its selection follows the view model, so it
        // is waited for.
        Fx.waitFor(() -> devices.getSelectionModel().isSelected(0));

        // a gatord already running shows the dialog; cancel stops there, stop kills it and goes on
        Process gatord = new ProcessBuilder("bash", "-c", "exec -a gatord tail -f /dev/null").start();
        // The process started above is named gatord through exec -a and only blocks in tail. The
        // device check is waited for until it marks the device UNAVAILABLE_GATORD_RUNNING, and
        // finally destroys the process whichever way the test ends.
        try {
            Fx.waitFor(() -> a.selectedDeviceProperty().get().getStatus() == IAndroidTargetDevice.Status.UNAVAILABLE_GATORD_RUNNING);
            // With CANCEL the start stops at the dialog, so started still holds only the launcher
            // from the first start.
            handler.answer = d -> Optional.of(ButtonType.CANCEL);
            Fx.call(() -> {
                vm.doStartCapture();
                return null;
            });
            assertEquals(GatordRunningErrorDialogMessages.HEADER_GATOR_UNAVAILABLE, ((Alert) handler.dialogs.get(0)).getHeaderText());
            assertEquals(1, handler.started.size());
            // The alert's first button is the stop choice: the running gatord is killed, which
            // waitFor confirms within 10 s, and the start goes on, adding a second entry.
            handler.answer = d -> Optional.of(((Alert) d).getButtonTypes().get(0));
            Fx.call(() -> {
                vm.doStartCapture();
                return null;
            });
            assertTrue(gatord.waitFor(10, TimeUnit.SECONDS));
            assertEquals(2, handler.started.size());
        } finally {
            gatord.destroy();
        }
    }

    /**
     * With adb unset, a device request completes without ever switching scanActive on, and the
     * sub-view's deviceScanActive stays false.
     */
    @Test
    void withoutAdbNoDeviceScanIsShown() throws Exception {
        LandingPageSettings settings = Fx.settings(dir.toFile());
        // Copy-on-write because the listener may add from a thread other than the test thread that
        // reads the list.
        List<Boolean> scans = new CopyOnWriteArrayList<>();
        Main.Landing landing = Fx.call(() -> {
            Main.Landing l = Main.createLanding(settings, new Fx.RecordingHandler(settings));
            l.androidDeviceModel().scanActiveProperty().addListener((o, was, now) -> scans.add(now));
            // The path is cleared after the listener is attached, so any scan this change triggers
            // is recorded too.
            l.adbPathModel().adbToolPathProperty().set(null);
            return l;
        });
        // the model scans on one thread, so this scan's answer comes after the scans asked for before it
        CompletableFuture<Object> scanned = new CompletableFuture<>();
        landing.androidDeviceModel().requestDevices(scanned::complete);
        // The 30 s bound turns a scan that never answers into a failure instead of a hang.
        scanned.get(30, TimeUnit.SECONDS);
        assertEquals(List.of(), scans);
        assertFalse(Fx.call(() -> landing.viewModel().getAndroidSubViewViewModel().deviceScanActive().get()));
    }

    @Test
    void storedArgumentsMoveToTheFrontWithoutDuplicatesAndAreKept() throws Exception {
        File file = dir.resolve("settings.properties").toFile();
        LandingPageSettings settings = Fx.settings(dir.toFile());
        Main.Landing landing = Fx.call(() -> Main.createLanding(settings, new Fx.RecordingHandler(settings)));
        ILandingPageAndroidSubViewViewModel a = landing.viewModel().getAndroidSubViewViewModel();
        Fx.call(() -> {
            for (int i = 0; i < 12; i++) {
                a.applicationArgumentsProperty().set("-n " + i);
                a.storeArguments();
            }
            a.applicationArgumentsProperty().set("-n 5");
            a.storeArguments();
            return null;
        });
        // A fresh LandingPageSettings on the same file reads back what storeArguments wrote under
        // android.argumentsHistory.
        List<String> history = new LandingPageSettings(file).getList("android.argumentsHistory");
        assertEquals(10, history.size());
        assertEquals(List.of("-n 5", "-n 11", "-n 10"), history.subList(0, 3));
        // The in-memory history property must match the persisted list entry for entry, in the
        // same order.
        assertEquals(history, Fx.call(() -> List.copyOf(a.applicationArgumentsHistoryProperty())));
    }
}
