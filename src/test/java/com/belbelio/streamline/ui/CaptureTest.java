/*
 * Drives the landing page's capture flow end to end through Main.createLanding, with an
 * Fx.RecordingHandler that answers dialogs and hands over finished capture folders. The targets
 * are the program at stubs/gatord/gatord, plain sockets, an adb at stubs/adb, or TestSshd's
 * server. Tests set target properties and start the capture on the FX thread through Fx.call, then
 * wait off it for an error alert or a folder. A folder's frames are read back with
 * APCCaptureFileFrameStream, and some tests inspect its report window. answer ticks a counter, or
 * presses Stop after polling the temporary folder for a counters file.
 */
package com.belbelio.streamline.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.CountersXml;
import com.belbelio.streamline.deviceconn.ssh.TestSshd;
import com.belbelio.streamline.protocol.capture.apc.APCFile;
import com.belbelio.streamline.protocol.capture.apc.io.APCCaptureFileFrameStream;
import com.belbelio.streamline.ui.model.AdbPathPreferenceModel;
import com.belbelio.streamline.ui.part.LandingPageSettings;
import com.belbelio.streamline.ui.vm.ILandingPageAndroidSubViewViewModel;
import com.belbelio.streamline.ui.vm.ILandingPageSshSubViewViewModel;
import com.belbelio.streamline.ui.vm.LandingPageSceneViewModel;
import com.belbelio.streamline.ui.vm.SshDeviceStatus;
import com.belbelio.streamline.ui.vm.SubView;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptureTest {
    @TempDir
    Path dir;

    /** Starts the gatord stand-in on a free port, given in port[0]. */
    private static Process gatord(int[] port) throws Exception {
        // -p 0 lets gatord pick its port, which its first output line gives after the last space;
        // readLine blocks until that line arrives.
        Process gatord = new ProcessBuilder("stubs/gatord/gatord", "-p", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(gatord.getInputStream())).readLine();
        port[0] = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
        return gatord;
    }

    /** @return the token of each frame of the capture folder */
    private static List<Integer> tokens(File folder) throws Exception {
        List<Integer> tokens = new ArrayList<>();
        // Reads the frames of file 0000000000 in the folder and takes each frame's first byte as
        // its token. The loop ends only by the EOFException at the stream's end; any other
        // exception fails the test.
        try (APCCaptureFileFrameStream frames = new APCCaptureFileFrameStream(new APCFile(0, new File(folder, "0000000000")))) {
            while (true) {
                tokens.add((int) frames.nextFrame().data[0]);
            }
        } catch (EOFException e) {
            return tokens;
        }
    }

    /** Ticks the first counter in counter configuration; presses Stop a second after the capture connected. */
    private Optional<?> answer(Dialog<?> d) {
        // The counter configuration dialog holds a TreeView; the first child of the root's first
        // child is ticked, so exactly one counter is chosen before OK.
        if (d.getDialogPane().getContent() instanceof TreeView<?> tree) {
            ((CheckBoxTreeItem<?>) tree.getRoot().getChildren().get(0).getChildren().get(0)).setSelected(true);
            return Optional.of(ButtonType.OK);
        }
        // Any other dialog is treated as the Stop prompt. It waits up to 600 × 100 ms, one minute,
        // for an entry of the temporary folder to hold a counters file, which marks a connected
        // capture, then one more second.
        try {
            for (int i = 0; i < 600 && dir.toFile().listFiles(f -> new File(f, CountersXml.FILE_NAME).isFile()).length == 0; i++) {
                Thread.sleep(100);
            }
            Thread.sleep(1000);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The pane's first button type is taken as Stop.
        return Optional.of(d.getDialogPane().getButtonTypes().get(0));
    }

    /** Waits for the capture to end in captureFinished, and checks its folder. */
    private static File finished(Fx.RecordingHandler handler, List<Integer> expectedTokens) throws Exception {
        // Returns null after 60 s without a folder; the message then lists every dialog shown, to
        // explain why.
        File folder = handler.finished.poll(60, TimeUnit.SECONDS);
        assertNotNull(folder, "no capture finished; dialogs: " + handler.dialogs);
        // Once finished, the capture must also be inactive; the property is read on the FX thread.
        assertFalse(Fx.call(() -> handler.hasActiveCaptureProperty().get()));
        List<Integer> tokens = tokens(folder);
        assertEquals(1, tokens.get(0), "the summary comes first");
        // The expected tokens need only occur somewhere in the capture, in any order and any
        // number of times.
        assertTrue(tokens.containsAll(expectedTokens), tokens.toString());
        return folder;
    }

    /**
     * Waits for the report window of the capture folder's database, checks that a process has samples, and closes it.
     *
     * @return the processes as NAME=SAMPLES
     */
    private static List<String> assertReportShowsProcessesWithSamples(File folder) throws Exception {
        // The report window is found by its title: the folder name plus -analysis.
        String title = "Report: " + folder.getName() + "-analysis";
        Fx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage st && title.equals(st.getTitle())));
        List<String> processes = Fx.call(() -> {
            Stage report = (Stage) Window.getWindows().stream()
                    .filter(w -> w instanceof Stage st && title.equals(st.getTitle())).findFirst().orElseThrow();
            @SuppressWarnings("unchecked")
            TreeTableView<Object> tree = (TreeTableView<Object>) report.getScene().getRoot().lookup(".tree-table-view");
            // Each top-level row of the tree table yields NAME=SAMPLES, taken from columns 0 and
            // 2.
            List<String> rows = tree.getRoot().getChildren().stream()
                    .map(i -> tree.getColumns().get(0).getCellData(i) + "=" + tree.getColumns().get(2).getCellData(i)).toList();
            report.close();
            return rows;
        });
        // Needs a nonempty name and a count with no leading zero, so sleep=12 passes while sleep=0
        // and sleep= do not.
        assertTrue(processes.stream().anyMatch(p -> p.matches(".+=[1-9][0-9]*")), processes.toString());
        return processes;
    }

    /**
     * Sets capture and answer for each test; several tests then replace answer.
     */
    private Fx.RecordingHandler handler(LandingPageSettings settings) {
        Fx.RecordingHandler handler = new Fx.RecordingHandler(settings);
        handler.capture = true;
        handler.answer = this::answer;
        return handler;
    }

    @Test
    void tcpCaptureOfTheTickedCountersRunsTheArgumentsAndEndsInTheReportWhenGatordEnds() throws Exception {
        int[] port = new int[1];
        Process gatord = gatord(port);
        try {
            LandingPageSettings settings = Fx.settings(dir.toFile());
            Fx.RecordingHandler handler = handler(settings);
            // Only the counter tree gets answer; every other dialog gets an empty Optional. So the
            // capture is not stopped from a dialog; it ends when gatord is destroyed below.
            handler.answer = d -> d.getDialogPane().getContent() instanceof TreeView ? answer(d) : Optional.empty();
            handler.importCaptures = true;
            // Starting must mark a capture active and disable Start at once, before this call
            // returns.
            Fx.call(() -> {
                LandingPageSceneViewModel vm = Main.createLanding(settings, handler).viewModel();
                vm.getTcpSubViewViewModel().hostProperty().set("127.0.0.1");
                vm.getTcpSubViewViewModel().portProperty().set(Integer.toString(port[0]));
                // These arguments show up later as a process named sleep in the report.
                vm.getTcpSubViewViewModel().commandArgumentsProperty().set("sleep 3");
                vm.doCounterConfiguration();
                vm.doStartCapture();
                assertTrue(handler.hasActiveCaptureProperty().get());
                assertTrue(vm.disableStartCaptureProperty().get());
                return null;
            });
            // Leaves the capture 1.5 s of data, then kills gatord, which ends the capture from the
            // target's side.
            Thread.sleep(1500);
            gatord.destroy();
            File folder = finished(handler, List.of(11, 12, 2));
            List<CounterRecord> counters = CountersXml.read(new File(folder, CountersXml.FILE_NAME));
            // Only the counter ticked in answer is written, with key 4.
            assertEquals(1, counters.size());
            assertEquals("ARMv8_Cortex_A53_ccnt", counters.get(0).getCounter());
            assertEquals(4, counters.get(0).getKey());
            List<String> processes = assertReportShowsProcessesWithSamples(folder);
            assertTrue(processes.stream().anyMatch(p -> p.startsWith("sleep")), processes.toString());
        } finally {
            gatord.destroy();
            gatord.waitFor();
        }
    }

    @Test
    void tlsCaptureTakesOnlyACertificateThatTheTrustStoreHolds() throws Exception {
        Process gatord = new ProcessBuilder("stubs/gatord/gatord", "-p", "0", "--ssl").start();
        try {
            // With --ssl, gatord first writes "gatord key store " and the store's path to standard
            // error; the path is kept so that the store can be trusted later.
            String store = new BufferedReader(new InputStreamReader(gatord.getErrorStream())).readLine()
                    .substring("gatord key store ".length());
            String line = new BufferedReader(new InputStreamReader(gatord.getInputStream())).readLine();
            String port = line.substring(line.lastIndexOf(' ') + 1);
            LandingPageSettings settings = Fx.settings(dir.toFile());
            Fx.RecordingHandler handler = handler(settings);
            handler.answer = d -> d.getDialogPane().getContent() instanceof TreeView ? answer(d) : Optional.empty();
            LandingPageSceneViewModel vm = Fx.call(() -> {
                LandingPageSceneViewModel v = Main.createLanding(settings, handler).viewModel();
                v.getTcpSubViewViewModel().hostProperty().set("127.0.0.1");
                v.getTcpSubViewViewModel().portProperty().set(port);
                v.getTcpSubViewViewModel().sslProperty().set(true);
                v.doCounterConfiguration();
                v.doStartCapture();
                return v;
            });
            // its self-signed certificate is in no trust store
            Fx.waitFor(() -> handler.dialogs.get(handler.dialogs.size() - 1) instanceof Alert a
                    && a.getAlertType() == Alert.AlertType.ERROR);
            // The failed handshake leaves no active capture, so the same view model can start
            // again.
            assertFalse(Fx.call(() -> handler.hasActiveCaptureProperty().get()));
            // GatordConnection.open builds its TLS context with the default trust managers, so
            // these properties let the second start accept the certificate. The finally clears
            // them so later tests get the default store again.
            System.setProperty("javax.net.ssl.trustStore", store);
            System.setProperty("javax.net.ssl.trustStorePassword", "gatord");
            try {
                Fx.call(() -> {
                    vm.doStartCapture();
                    return null;
                });
                Thread.sleep(1500);
                gatord.destroy();
                // Expects the same tokens as the plain TCP capture.
                finished(handler, List.of(11, 12, 2));
            } finally {
                System.clearProperty("javax.net.ssl.trustStore");
                System.clearProperty("javax.net.ssl.trustStorePassword");
            }
        } finally {
            gatord.destroy();
            gatord.waitFor();
        }
    }

    @Test
    void tcpTargetWhereNothingListensGivesAnError() throws Exception {
        // Binding and closing a socket yields a port that is free, so the connection there is
        // refused.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        LandingPageSettings settings = Fx.settings(dir.toFile());
        Fx.RecordingHandler handler = handler(settings);
        handler.answer = d -> Optional.empty();
        Fx.call(() -> {
            LandingPageSceneViewModel vm = Main.createLanding(settings, handler).viewModel();
            vm.getTcpSubViewViewModel().hostProperty().set("127.0.0.1");
            vm.getTcpSubViewViewModel().portProperty().set(Integer.toString(port));
            vm.doStartCapture();
            return null;
        });
        Fx.waitFor(() -> handler.dialogs.get(handler.dialogs.size() - 1) instanceof Alert a
                && a.getAlertType() == Alert.AlertType.ERROR);
        assertFalse(Fx.call(() -> handler.hasActiveCaptureProperty().get()));
        // No capture folder was delivered.
        assertTrue(handler.finished.isEmpty());
    }

    @Test
    void stoppingACaptureThatGatordNeverAnswersGivesAnError() throws Exception {
        for (boolean ssl : new boolean[] { false, true }) {
            // Nothing ever accepts on this socket, yet the connect completes through its backlog.
            // With ssl the handshake then waits on it; without ssl no data ever comes.
            ServerSocket silent = new ServerSocket(0);
            LandingPageSettings settings = Fx.settings(dir.toFile());
            Fx.RecordingHandler handler = handler(settings);
            // Any dialog other than an error alert gets its first button, so a Stop prompt is
            // pressed at once.
            handler.answer = d -> d instanceof Alert a && a.getAlertType() == Alert.AlertType.ERROR ? Optional.empty()
                    : Optional.of(d.getDialogPane().getButtonTypes().get(0));
            Fx.call(() -> {
                LandingPageSceneViewModel vm = Main.createLanding(settings, handler).viewModel();
                vm.getTcpSubViewViewModel().hostProperty().set("127.0.0.1");
                vm.getTcpSubViewViewModel().portProperty().set(Integer.toString(silent.getLocalPort()));
                vm.getTcpSubViewViewModel().sslProperty().set(ssl);
                vm.doStartCapture();
                return null;
            });
            Fx.waitFor(() -> handler.dialogs.get(handler.dialogs.size() - 1) instanceof Alert a
                    && a.getAlertType() == Alert.AlertType.ERROR);
            assertFalse(Fx.call(() -> handler.hasActiveCaptureProperty().get()));
            silent.close();
        }
    }

    @Test
    void aFrameLengthThatCannotBeOneGivesAnError() throws Exception {
        try (ServerSocket wrong = new ServerSocket(0)) {
            // Answers one connection: reads one line from the client, sends a bad length, then
            // holds the socket.
            Thread answer = new Thread(() -> {
                try (Socket s = wrong.accept()) {
                    new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    // Four bytes with all bits set read as -1 in a 32-bit integer of either byte
                    // order, the length that the expected message names.
                    s.getOutputStream().write(new byte[] { -1, -1, -1, -1 });
                    // Keeps the socket open until the client sends or closes, so the error comes
                    // from the length and not from the stream ending.
                    s.getInputStream().read();
                } catch (Exception e) {
                    // the test fails on the missing error
                }
            });
            answer.start();
            LandingPageSettings settings = Fx.settings(dir.toFile());
            Fx.RecordingHandler handler = handler(settings);
            handler.answer = d -> Optional.empty();
            LandingPageSceneViewModel vm = Fx.call(() -> {
                LandingPageSceneViewModel v = Main.createLanding(settings, handler).viewModel();
                v.getTcpSubViewViewModel().hostProperty().set("127.0.0.1");
                v.getTcpSubViewViewModel().portProperty().set(Integer.toString(wrong.getLocalPort()));
                v.doStartCapture();
                return v;
            });
            Fx.waitFor(() -> handler.dialogs.get(handler.dialogs.size() - 1) instanceof Alert a
                    && a.getAlertType() == Alert.AlertType.ERROR);
            assertEquals("The capture from 127.0.0.1:" + wrong.getLocalPort() + " failed: gatord sent a frame length of -1",
                    Fx.call(() -> ((Alert) handler.dialogs.get(handler.dialogs.size() - 1)).getContentText()));
            // After the error, Start is enabled again.
            assertFalse(Fx.call(() -> vm.disableStartCaptureProperty().get()));
        }
    }

    @Test
    void stoppingACaptureAtOnceKeepsWhatCame() throws Exception {
        int[] port = new int[1];
        Process gatord = gatord(port);
        try {
            LandingPageSettings settings = Fx.settings(dir.toFile());
            Fx.RecordingHandler handler = handler(settings);
            // Every dialog, the first included, gets its first button at once, so Stop is pressed
            // as soon as it is offered.
            handler.answer = d -> Optional.of(d.getDialogPane().getButtonTypes().get(0));
            Fx.call(() -> {
                LandingPageSceneViewModel vm = Main.createLanding(settings, handler).viewModel();
                vm.getTcpSubViewViewModel().hostProperty().set("127.0.0.1");
                vm.getTcpSubViewViewModel().portProperty().set(Integer.toString(port[0]));
                vm.doStartCapture();
                return null;
            });
            // Only token 11 is required. Counter configuration was never run, so the counters file
            // is written but lists no counter.
            assertTrue(CountersXml.read(new File(finished(handler, List.of(11)), CountersXml.FILE_NAME)).isEmpty());
        } finally {
            gatord.destroy();
            gatord.waitFor();
        }
    }

    @Test
    void androidCaptureStartsGatordInHighResolutionAndTheActivityWithItsArguments() throws Exception {
        // The link sits in the temporary folder next to devices/emulator-5554, whose started file
        // is checked after the capture.
        Path adb = Files.createSymbolicLink(dir.resolve("adb"), Path.of("stubs/adb").toAbsolutePath());
        Path device = Files.createDirectories(dir.resolve("devices/emulator-5554"));
        Files.writeString(device.resolve("packages"), "com.ex.app 10057 1 com.ex.app.Main\n");
        LandingPageSettings settings = Fx.settings(dir.toFile());
        settings.set(AdbPathPreferenceModel.ADB_PATH, adb.toString());
        Fx.RecordingHandler handler = handler(settings);
        handler.importCaptures = true;
        LandingPageSceneViewModel vm = Fx.call(() -> Main.createLanding(settings, handler).viewModel());
        ILandingPageAndroidSubViewViewModel a = vm.getAndroidSubViewViewModel();
        Fx.call(() -> {
            vm.activeSubViewProperty().set(SubView.ANDROID);
            return null;
        });
        // The launcher appears only some time after the switch to the Android sub view, so the
        // test waits for it before starting.
        Fx.waitFor(() -> vm.activeTargetLauncherProperty().get() != null);
        Fx.call(() -> {
            a.applicationArgumentsProperty().set("-e x 1");
            vm.isHighRes().set(true);
            vm.doStartCapture();
            return null;
        });
        File folder = finished(handler, List.of(11, 12, 2));
        // a second of the capture: 10 ticks at the normal rate, 100 at the high one
        assertTrue(tokens(folder).stream().filter(t -> t == 2).count() > 30, tokens(folder).toString());
        assertReportShowsProcessesWithSamples(folder);
        // The started file holds the package, its activity and the given arguments; strip drops
        // the trailing line break.
        assertEquals("com.ex.app/com.ex.app.Main -e x 1", Files.readString(device.resolve("started")).strip());
        // gatord is stopped, and the forward removed
        assertEquals("", new String(new ProcessBuilder(adb.toString(), "forward", "--list").start().getInputStream().readAllBytes()));
        // No running process may still have Gatord.java in its command line.
        assertTrue(ProcessHandle.allProcesses().noneMatch(p -> p.info().commandLine().orElse("").contains("Gatord.java")));
    }

    @Test
    void sshCaptureStartsTheCommandPathAndStopsGatordOnExit() throws Exception {
        TestSshd.start();
        int port;
        // Another free port, set as a field of the target entry below.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        LandingPageSettings settings = Fx.settings(dir.toFile());
        // One saved target; its tab-separated fields hold the name board, the loopback address,
        // the sshd port, the test user, the key path, the free port and gatord.
        settings.setList("ssh.targets", List.of(String.join("\t", "board", "127.0.0.1", Integer.toString(TestSshd.port),
                TestSshd.USER, TestSshd.dir + "/user", Integer.toString(port), "gatord")));
        Fx.RecordingHandler handler = handler(settings);
        handler.importCaptures = true;
        LandingPageSceneViewModel vm = Fx.call(() -> Main.createLanding(settings, handler).viewModel());
        ILandingPageSshSubViewViewModel s = vm.getSshSubViewViewModel();
        Fx.call(() -> {
            vm.activeSubViewProperty().set(SubView.SSH);
            // Selects the first detected device, the saved target, and points the command path at
            // the local gatord program, which the loopback sshd can reach on this machine.
            s.selectedDetectedDeviceProperty().set(s.detectedDevicesProperty().get(0));
            s.commandPathTextProperty().set(Path.of("stubs/gatord/gatord").toAbsolutePath().toString());
            s.commandWorkingDirTextProperty().set("/tmp");
            return null;
        });
        // Start waits until the device shows as available.
        Fx.waitFor(() -> s.getStatusPropertyFor(s.detectedDevicesProperty().get(0)).getValue() == SshDeviceStatus.AVAILABLE);
        Fx.call(() -> {
            vm.doStartCapture();
            return null;
        });
        assertReportShowsProcessesWithSamples(finished(handler, List.of(11, 12, 2)));
        // After the report shows samples, nothing started over SSH may still run Gatord.java.
        assertTrue(ProcessHandle.allProcesses().noneMatch(p -> p.info().commandLine().orElse("").contains("Gatord.java")));
    }
}
