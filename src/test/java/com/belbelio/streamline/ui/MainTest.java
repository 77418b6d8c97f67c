/*
 * Drives the landing window that Main.createLanding builds on the JavaFX thread through Fx.call,
 * with its settings kept in a temporary folder and a Fx.RecordingHandler whose started list shows
 * what reached it. The first test clicks each sub-view's radio button and checks that the view
 * model's active sub-view follows and that only that sub-view's pane in the center stack shows,
 * then checks how advanced mode carries across sub-views. The second fills the TCP host and port
 * and checks which launcher, if any, the view model builds and whether Start capture reaches the
 * handler.
 */
package com.belbelio.streamline.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.ui.launch.TcpTargetLauncher;
import com.belbelio.streamline.ui.vm.ILandingPageTcpSubViewViewModel;
import com.belbelio.streamline.ui.vm.LandingPageSceneViewModel;
import com.belbelio.streamline.ui.vm.SubView;

import java.io.File;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    /**
     * JUnit gives each test a new folder, so settings written by one test never reach another.
     */
    @TempDir
    File dir;

    @Test
    void windowShowsTheThreeSubViewsAndSwitchesBetweenThem() throws Exception {
        Fx.call(() -> {
            Fx.RecordingHandler handler = new Fx.RecordingHandler(Fx.settings(dir));
            Main.Landing landing = Main.createLanding(Fx.settings(dir), handler);
            LandingPageSceneViewModel vm = landing.viewModel();
            assertEquals(SubView.TCP, vm.activeSubViewProperty().get());
            // the sub-views' panes are stacked in the center, in the order of SubView
            List<Node> panes = ((Pane) landing.view().getCenter()).getChildren();
            // Indexed by SubView ordinal, so these labels must stay in the order of the SubView
            // constants.
            String[] labels = { "TCP (gatord running)", "Android (adb)", "Linux (SSH)" };
            for (SubView subView : SubView.values()) {
                toggle(landing, labels[subView.ordinal()]).fire();
                assertEquals(subView, vm.activeSubViewProperty().get());
                for (SubView other : SubView.values()) {
                    // After each click, only the pane at the active sub-view's ordinal is visible.
                    assertEquals(other == subView, panes.get(other.ordinal()).isVisible());
                }
            }
            // Setting the property directly rather than clicking must still select the matching
            // radio button, so the link runs both ways.
            vm.activeSubViewProperty().set(SubView.ANDROID);
            assertTrue(toggle(landing, "Android (adb)").isSelected());
            // the mode chosen outside TCP stays in the next sub-view, and as the preference while TCP forces advanced
            vm.inAdvancedMode().set(false);
            vm.activeSubViewProperty().set(SubView.SSH);
            assertFalse(vm.inAdvancedMode().get());
            vm.activeSubViewProperty().set(SubView.TCP);
            assertTrue(vm.inAdvancedMode().get());
            assertFalse(handler.isAdvancedConfigModePreferred());
            return null;
        });
    }

    /**
     * Finds a radio button by its exact text among the nodes with the radio-button style class;
     * orElseThrow fails the test if a label changes.
     */
    private static RadioButton toggle(Main.Landing landing, String label) {
        return landing.view().lookupAll(".radio-button").stream().map(RadioButton.class::cast)
                .filter(b -> label.equals(b.getText())).findFirst().orElseThrow();
    }

    @Test
    void tcpHostAndPortGiveALauncherAndAnEmptyHostNone() throws Exception {
        Fx.call(() -> {
            Fx.RecordingHandler handler = new Fx.RecordingHandler(Fx.settings(dir));
            LandingPageSceneViewModel vm = Main.createLanding(Fx.settings(dir), handler).viewModel();
            ILandingPageTcpSubViewViewModel tcp = vm.getTcpSubViewViewModel();
            assertNull(vm.activeTargetLauncherProperty().get());
            assertTrue(vm.disableStartCaptureProperty().get());
            tcp.hostProperty().set("127.0.0.1");
            tcp.portProperty().set("8081");
            // Compared with equals, so this relies on TcpTargetLauncher's value equality; the
            // remaining arguments are empty and false for a plain host and port.
            assertEquals(new TcpTargetLauncher("127.0.0.1", 8081, "", "", false), vm.activeTargetLauncherProperty().get());
            assertFalse(vm.disableStartCaptureProperty().get());
            vm.doStartCapture();
            // With a launcher in place, doStartCapture reaches the handler exactly once.
            assertEquals(1, handler.started.size());
            // a port that is not one, or out of range, gives none
            tcp.portProperty().set("http");
            assertTrue(vm.disableStartCaptureProperty().get());
            // 65536 is one past the largest TCP port, 65535, so it parses as a number yet still
            // gives no launcher.
            tcp.portProperty().set("65536");
            assertNull(vm.activeTargetLauncherProperty().get());
            tcp.portProperty().set("8080");
            // A host of only a space counts as empty too, so Start stays disabled.
            tcp.hostProperty().set(" ");
            assertTrue(vm.disableStartCaptureProperty().get());
            // With no launcher, doStartCapture must not reach the handler: the count stays at one.
            vm.doStartCapture();
            assertEquals(1, handler.started.size());
            return null;
        });
    }
}
