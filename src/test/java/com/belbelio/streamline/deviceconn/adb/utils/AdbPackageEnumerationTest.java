/*
 * Enumerates packages from a device whose packages file lists name, uid, debuggable flag and
 * optional activity. It checks which packages are kept, how debuggability is set, how one package
 * is looked up by name, and that the async form returns 0 in first when its supplier answers true.
 */
package com.belbelio.streamline.deviceconn.adb.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbelio.streamline.deviceconn.adb.AdbCommandRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdbPackageEnumerationTest {
    /**
     * The expected value uses the same apk path, base.apk under /data/app, and the single .Main
     * activity as the device's answers.
     */
    private static AdbInstalledPackage pkg(String name, boolean debuggable) {
        return new AdbInstalledPackage("/data/app/" + name + "/base.apk", name, Set.of(".Main"), debuggable);
    }

    @Test
    void listsPackages(@TempDir Path dir) throws Exception {
        // Only the adb script is copied; no forwarding is needed here.
        Files.copy(Path.of("stubs/adb"), dir.resolve("adb"), StandardCopyOption.COPY_ATTRIBUTES);
        // A system package (uid below 10000) never counts as debuggable; one without a MAIN activity
        // is left out.
        Files.writeString(Files.createDirectories(dir.resolve("devices/emulator-5554")).resolve("packages"),
                "com.ex.app 10057 1 .Main\ncom.ex.rel 10058 0 .Main\ncom.ex.svc 10059 1\nandroid.sys 1000 1 .Main\n");
        final AdbCommandRunner runner = new AdbCommandRunner(dir.resolve("adb").toFile(), "emulator-5554");
        // With false, the system package android.sys is included, not debuggable despite flag 1,
        // and com.ex.svc, which has no activity, is left out.
        assertEquals(Set.of(pkg("com.ex.app", true), pkg("com.ex.rel", false), pkg("android.sys", false)),
                AdbPackageEnumeration.enumerate(runner, false, () -> false));
        // With true, the system package is dropped as well.
        assertEquals(Set.of(pkg("com.ex.app", true), pkg("com.ex.rel", false)),
                AdbPackageEnumeration.enumerate(runner, true, () -> false));
        // With a supplier answering true, first is 0.
        assertEquals(0, AdbPackageEnumeration.enumerateAsync(runner, true, () -> true).first);
        final AdbPackageEnumeration enumeration = new AdbPackageEnumeration(runner, () -> false);
        assertEquals(pkg("com.ex.app", true), enumeration.discoverSinglePackage("com.ex.app"));
        // A name the device does not list gives InvalidPackageException rather than null.
        assertThrows(AdbPackageEnumeration.InvalidPackageException.class,
                () -> enumeration.discoverSinglePackage("com.ex.none"));
    }
}
