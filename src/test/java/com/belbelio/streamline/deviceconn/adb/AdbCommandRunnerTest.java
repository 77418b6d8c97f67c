/*
 * Drives AdbCommandRunner against the adb script from AdbProcessRunnerTest, whose device
 * emulator-5554 keeps its files under the temp folder. It covers commands whose arguments, output
 * streams and exit status must come through intact, async and interactive commands with input,
 * kill and interrupt, push and pull, root detection and run-as. Small files in the device folder
 * set how the device answers.
 */
package com.belbelio.streamline.deviceconn.adb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.adb.utils.AdbCommandIOException;
import com.belbelio.streamline.deviceconn.lib.IProcessInteractiveCommand;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdbCommandRunnerTest {
    /**
     * Each call writes into the same device folder of the given temp dir, so files from earlier
     * calls in one test stay.
     */
    private static AdbCommandRunner runner(Path dir, String file, String content) throws IOException {
        final Path device = Files.createDirectories(dir.resolve("devices/emulator-5554"));
        if (file != null) {
            Files.writeString(device.resolve(file), content);
        }
        return new AdbCommandRunner(AdbProcessRunnerTest.adb(dir), "emulator-5554");
    }

    @Test
    void runsCommandThroughTerminalWrapper(@TempDir Path dir) throws Exception {
        final AdbCommandRunner runner = runner(dir, null, null);
        // sh is passed as $0, so $1 is the single argument a b; its space and the quote in the
        // script must survive the wrapping.
        final InteractiveCommandResult result = runner.runCommandAndGetOutput("sh", "-c",
                "echo \"it's $1\"; echo err >&2; exit 3", "sh", "a b");
        assertEquals(List.of("it's a b"), result.output);
        assertEquals(List.of("err"), result.errors);
        assertEquals("exited with 3", result.status.toString());
        // PLAIN runs the command without the SU_C wrapping used further down.
        assertEquals("[a]", runner.runCommandAndGetOutput(IAdbCommandRunner.WrapMode.PLAIN, "echo", "a").output
                .toString());
        // The async result is a future; the 15-second limit stops a hang from blocking the test
        // run.
        assertEquals("[a]", runner.runCommandAsync("sh", "-c", "sleep 0.2; echo a").get(15, TimeUnit.SECONDS).output
                .toString());
        // Input reaches the command, and a killed command reports its signal.
        try (IProcessInteractiveCommand cmd = runner.runInteractiveCommand("sh", "-c", "read l; echo got $l; sleep 60")) {
            // Text sent reaches the command's standard input, which its read consumes before echo
            // answers.
            cmd.send("hi\n");
            assertEquals("got hi", cmd.nextLineOrWait().line);
            cmd.kill();
            // kill() ends the command with signal 9, and waitForExit reports that signal.
            assertEquals("killed by signal 9", cmd.waitForExit().toString());
        }
        // An interrupted command ends with what it started.
        try (IProcessInteractiveCommand cmd = runner.runInteractiveCommand("sh", "-c", "echo up; sleep 60")) {
            // Waiting for the first line makes sure the command has started before it is
            // interrupted.
            cmd.nextLineOrWait();
            cmd.interrupt();
            // interrupt() gives signal 15; the preemptive timeout fails the test if the command
            // keeps sleeping.
            assertEquals("killed by signal 15", assertTimeoutPreemptively(Duration.ofSeconds(10), cmd::waitForExit)
                    .toString());
        }
    }

    @Test
    void pushesAndPullsFile(@TempDir Path dir) throws IOException {
        final AdbCommandRunner runner = runner(dir, null, null);
        final File local = Files.writeString(dir.resolve("a.txt"), "data").toFile();
        // adbPush returns the remote path it wrote to.
        assertEquals("/data/local/tmp/b.txt", runner.adbPush(local, "/data/local/tmp/b.txt"));
        assertEquals("[data]", runner.runCommandAndGetOutput("cat", "/data/local/tmp/b.txt").output.toString());
        // The relative name b.txt is found in /data/local/tmp, where the push put it.
        final File back = runner.adbPull(false, dir.resolve("c.txt").toFile(), "b.txt");
        assertEquals("data", Files.readString(back.toPath()));
        // Pulling a file that does not exist throws AdbCommandIOException.
        assertThrows(AdbCommandIOException.class, () -> runner.adbPull(false, back, "missing.txt"));
    }

    @Test
    void detectsRootMode(@TempDir Path dir) throws Exception {
        // Files from each runner call accumulate, so these cases build on one another in order.
        assertEquals(AdbDeviceRootMode.NONE, runner(dir, "uid", "2000").detectRootMode());
        // The uid file still says 2000 here; su answering 0 gives USE_SU_0.
        assertEquals(AdbDeviceRootMode.USE_SU_0, runner(dir, "su", "0").detectRootMode());
        final AdbCommandRunner suC = runner(dir, "su", "c");
        // The su file is rewritten to c; the uid file still holds 2000.
        assertEquals(AdbDeviceRootMode.USE_SU_C, suC.detectRootMode());
        assertTrue(suC.isRootAs(IAdbCommandRunner.WrapMode.SU_C));
        // Under SU_C the command runs as uid 0, and x y still arrives as one argument.
        assertEquals("[0 x y]", suC.runCommandAndGetOutput(IAdbCommandRunner.WrapMode.SU_C, "sh", "-c",
                "echo $(id -u) $1", "sh", "x y").output.toString());
        // Kill must also reach a command started through su.
        try (IProcessInteractiveCommand cmd = suC.runInteractiveCommand(IAdbCommandRunner.WrapMode.SU_C, "sh", "-c", "echo up; sleep 60")) {
            cmd.nextLineOrWait();
            cmd.kill();
            assertEquals("killed by signal 9", cmd.waitForExit().toString());
        }
        // uid 0 with su still answering c reads as DEFAULTS_TO_ROOT, so root by default is chosen
        // before su modes.
        assertEquals(AdbDeviceRootMode.DEFAULTS_TO_ROOT, runner(dir, "uid", "0").detectRootMode());
    }

    @Test
    void runsAsPackage(@TempDir Path dir) throws Exception {
        // Each line gives a package, its uid, a debuggable flag and an activity; com.ex.rel has
        // flag 0.
        final AdbCommandRunner runner = runner(dir, "packages", "com.ex.app 10057 1 .Main\ncom.ex.rel 10058 0 .Main\n");
        final InteractiveCommandResult result = runner.runAs("com.ex.app").runCommandAndGetOutput("sh", "-c",
                "id -u; pwd; ls");
        // The command runs with the package's uid, in its data folder under the device folder. The
        // listing shows only terminal_wrapper, placed there for run-as.
        assertEquals(List.of("10057", dir.toRealPath() + "/devices/emulator-5554/data/data/com.ex.app",
                "terminal_wrapper"), result.output);
        assertTrue(result.status.isSuccessful());
        // A package with debuggable flag 0 cannot be run as.
        assertThrows(AdbCommandIOException.class, () -> runner.runAs("com.ex.rel"));
        // A kill through run-as ends the command's process group and nothing else.
        final Process other = new ProcessBuilder("sleep", "60").start();
        try (IProcessInteractiveCommand cmd = runner.runAs("com.ex.app").runInteractiveCommand("sh", "-c", "echo up; sleep 60")) {
            cmd.nextLineOrWait();
            cmd.kill();
            assertEquals("killed by signal 9", cmd.waitForExit().toString());
        }
        // The unrelated sleep started before the run-as command is still alive, showing the kill
        // stayed inside the command's process group.
        assertTrue(other.isAlive());
        other.destroy();
    }
}
