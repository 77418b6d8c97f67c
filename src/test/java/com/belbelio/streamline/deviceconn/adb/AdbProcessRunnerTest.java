/*
 * Checks how a path is accepted as adb: the adb script passes, while another executable, a missing
 * path, an empty path and a hanging program are refused or fail with distinct exceptions. Its
 * helper prepares the adb copy used by the other adb tests.
 */
package com.belbelio.streamline.deviceconn.adb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdbProcessRunnerTest {
    /**
     * The stand-in adb, copied into the folder so that its devices live there.
     */
    static File adb(Path dir) throws IOException {
        // Paths are resolved from the working directory, so tests must run from the project root
        // where stubs/ is found.
        final Path adb = dir.resolve("adb");
        // Copies only once per folder, so several runners in one test share the same device files.
        if (!Files.exists(adb)) {
            Files.copy(Path.of("stubs/AdbForward.java"), dir.resolve("AdbForward.java"));
            // COPY_ATTRIBUTES keeps the executable bit; AdbForward.java is copied beside the
            // script.
            Files.copy(Path.of("stubs/adb"), adb, StandardCopyOption.COPY_ATTRIBUTES);
        }
        return adb.toFile();
    }

    @Test
    void checksAdbPath(@TempDir Path dir) throws IOException {
        assertTrue(AdbProcessRunner.isValidAdb(adb(dir).getPath()));
        // An executable that is not adb, a missing path, and no path
        assertFalse(AdbProcessRunner.isValidAdb("/bin/true"));
        // An executable that exists but is not adb gives a plain IOException.
        assertThrows(IOException.class, () -> AdbProcessRunner.tryCreate("/bin/true"));
        // A path that does not exist gives FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> AdbProcessRunner.tryCreate(dir + "/missing"));
        assertFalse(AdbProcessRunner.isValidAdb(""));
        // One that hangs, with a child holding its output, is given up after the timeout.
        final Path hang = Files.writeString(dir.resolve("hang"), "#!/bin/sh\nsleep 60\n");
        hang.toFile().setExecutable(true);
        // The validity check must give up on its own even though sleep keeps the output open; the
        // 10-second limit fails the test otherwise.
        assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> AdbProcessRunner.isValidAdb(hang.toString())));
    }
}
