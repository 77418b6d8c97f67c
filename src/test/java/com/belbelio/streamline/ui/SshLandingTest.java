/*
 * Checks the SSH sub-view against an OpenSSH-style config file whose path is stored in the
 * settings under LandingPageActionHandler.SSH_CONFIG. The first test starts TestSshd, lists the
 * config's one literal host as a target, waits for its reachability status and builds a launcher
 * once a command path is set, then shows that connect runs that path with the gatord port
 * argument. The second checks how Host patterns, negation, first-value-wins and %h decide each
 * target's fields. The third edits a target through its dialog and then removes it, checking that
 * both outcomes persist in a new handler's cached targets.
 */
package com.belbelio.streamline.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser.SSHTargetConfig;
import com.belbelio.streamline.deviceconn.ssh.TestSshd;
import com.belbelio.streamline.ui.part.LandingPageActionHandler;
import com.belbelio.streamline.ui.part.LandingPageSettings;
import com.belbelio.streamline.ui.vm.ILandingPageSshSubViewViewModel;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;
import com.belbelio.streamline.ui.vm.LandingPageSceneViewModel;
import com.belbelio.streamline.ui.vm.SshDeviceStatus;
import com.belbelio.streamline.ui.vm.SubView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SshLandingTest {
    @TempDir
    Path dir;

    @Test
    void targetsComeFromTheSshConfigAndAChosenReachableOneGivesALauncher() throws Exception {
        TestSshd.start();
        Path config = dir.resolve("ssh_config");
        // Two Host blocks: board is a literal name that reaches the test sshd with its user and
        // key, while *.lab is only a pattern, which is why the list below holds board alone.
        Files.writeString(config, "Host board\n  HostName 127.0.0.1\n  Port " + TestSshd.port + "\n  User " + TestSshd.USER
                + "\n  IdentityFile " + TestSshd.dir + "/user\nHost *.lab\n  User x\n");
        LandingPageSettings settings = Fx.settings(dir.toFile());
        settings.set(LandingPageActionHandler.SSH_CONFIG, config.toString());
        // Built on the FX thread, but the landing is then used from the test thread for the waits
        // below.
        Main.Landing landing = Fx.call(() -> Main.createLanding(settings, new Fx.RecordingHandler(settings)));
        LandingPageSceneViewModel vm = landing.viewModel();
        ILandingPageSshSubViewViewModel s = vm.getSshSubViewViewModel();
        ISshTargetLauncher board = Fx.call(() -> {
            vm.activeSubViewProperty().set(SubView.SSH);
            assertEquals(List.of("board"), s.detectedDevicesProperty().stream().map(t -> t.getSSHTargetConfig().id()).toList());
            ISshTargetLauncher target = s.detectedDevicesProperty().get(0);
            s.selectedDetectedDeviceProperty().set(target);
            return target;
        });
        // The status is set asynchronously, so the test polls until it leaves UNAVAILABLE_UNKNOWN
        // before reading it on the FX thread.
        Fx.waitFor(() -> s.getStatusPropertyFor(board).getValue() != SshDeviceStatus.UNAVAILABLE_UNKNOWN);
        // A script that prints how it was run to stderr and exits with status 1, so connect fails
        // with a message that shows the command line.
        Path script = Files.writeString(TestSshd.dir.resolve("start.sh"), "#!/bin/sh\necho \"ran $0 $*\" >&2\nexit 1\n");
        // Executable for every user, since the false argument drops the owner-only limit, so the
        // sshd's login can run it.
        script.toFile().setExecutable(true, false);
        ISshTargetLauncher launcher = (ISshTargetLauncher) Fx.call(() -> {
            // nothing listens on the gatord port of this sshd's machine, unless another test does
            assertTrue(List.of(SshDeviceStatus.AVAILABLE, SshDeviceStatus.UNAVAILABLE_NON_GATORD_USING_PORT)
                    .contains(s.getStatusPropertyFor(board).getValue()));
            // a user other than root needs a command path
            assertNull(vm.activeTargetLauncherProperty().get());
            s.commandPathTextProperty().set(script.toString());
            return vm.activeTargetLauncherProperty().get();
        });
        assertNotNull(launcher);
        assertEquals(board.getTargetAddress(), launcher.getTargetAddress());
        // the launcher runs the command path in place of gatord, which says how it was run and ends
        IOException e = assertThrows(IOException.class, launcher::connect);
        // No gator port was set for this target, so the launcher passes 8080 with -p.
        assertTrue(e.getMessage().contains("ran " + script + " -p 8080"), e.getMessage());
    }

    @Test
    void targetsTakeTheSettingsOfTheSshConfigThatApplyToThem() throws Exception {
        // Hosts are matched by the name given, not by the HostName that %h yields, so the *.lan
        // block never applies; Port=2222 is the equals-sign form, and the quotes around the key
        // path are removed.
        Path config = Files.writeString(dir.resolve("ssh_config"), """
                # targets
                Host dev board
                    HostName %h.lan
                    User alice
                Host board
                    Port=2222
                    User bob
                    IdentityFile "/keys/board"
                Host * !board
                    IdentityFile /keys/any
                Host *.lan
                    User carol
                """);
        LandingPageSettings settings = Fx.settings(dir.toFile());
        settings.set(LandingPageActionHandler.SSH_CONFIG, config.toString());
        // dev matches the first block and the Host * !board block, so it gets port 22 and
        // /keys/any; board is excluded from Host * by !board and keeps only its own key and 2222;
        // both keep the first block's User, because the first value found wins.
        assertEquals(List.of(new SSHTargetConfig("dev", "dev.lan", 22, "alice", List.of(new File("/keys/any"))),
                new SSHTargetConfig("board", "board.lan", 2222, "alice", List.of(new File("/keys/board")))),
                Arrays.stream(new LandingPageActionHandler(settings).getCachedTargets())
                        .map(ISshTargetLauncher::getSSHTargetConfig).toList());
    }

    @Test
    void editingATargetReplacesItInTheListAndKeepsIt() throws Exception {
        Path config = dir.resolve("ssh_config");
        // Port 1 is the SSH port; the gator port edited below is a separate value, as the address
        // kept below shows.
        Files.writeString(config, "Host board\n  HostName 127.0.0.1\n  Port 1\n  User root\n");
        LandingPageSettings settings = Fx.settings(dir.toFile());
        settings.set(LandingPageActionHandler.SSH_CONFIG, config.toString());
        Fx.RecordingHandler handler = new Fx.RecordingHandler(settings);
        // Answers the dialog without showing it: the grid child at index 11 is the gator port
        // field, set to 8090, and OK goes through the result converter as a click would.
        handler.answer = d -> {
            javafx.scene.layout.GridPane grid = (javafx.scene.layout.GridPane) d.getDialogPane().getContent();
            ((javafx.scene.control.TextField) grid.getChildren().get(11)).setText("8090");
            return Optional.ofNullable(d.getResultConverter().call(javafx.scene.control.ButtonType.OK));
        };
        ILandingPageSshSubViewViewModel s = Fx.call(() -> Main.createLanding(settings, handler)).viewModel()
                .getSshSubViewViewModel();
        Fx.call(() -> {
            // The edit replaces the target in place rather than adding a second one.
            s.doShowSSHConfiguration(s.detectedDevicesProperty().get(0));
            assertEquals(1, s.detectedDevicesProperty().size());
            assertEquals(8090, s.detectedDevicesProperty().get(0).getGatorPortNumeric());
            return null;
        });
        // A new handler over the same settings reads the targets back, showing the edit was saved
        // while the SSH address from the config stays as it was.
        ISshTargetLauncher[] kept = new LandingPageActionHandler(settings).getCachedTargets();
        assertEquals(1, kept.length);
        assertEquals(8090, kept[0].getGatorPortNumeric());
        assertEquals("root@127.0.0.1:1", kept[0].getTargetAddress());
        // a removed target of the config stays removed
        Fx.call(() -> {
            s.removeDevices(FXCollections.observableArrayList(s.detectedDevicesProperty()));
            return null;
        });
        // The config file still names board, so zero here shows the removal is stored in the
        // settings and not undone by re-reading the file.
        assertEquals(0, new LandingPageActionHandler(settings).getCachedTargets().length);
    }
}
