/*
 * Checks that the model still lists the other devices when one device cannot be given a runner.
 * The test copies the adb stub into a temporary directory and creates two device directories
 * beside it. In one of them, uname exits with status 1. It then points the model at the stub,
 * requests the device list through a callback that completes a future, and expects only
 * emulator-5554.
 */
package com.belbelio.streamline.ui.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbelio.streamline.ui.vm.IAndroidTargetDevice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AndroidDeviceModelTest {
    @Test
    void aDeviceWhoseRunnerCannotBeMadeLeavesTheOthersListed(@TempDir Path dir) throws Exception {
        Path adb = dir.resolve("adb");
        // COPY_ATTRIBUTES carries the stub's file permissions over, so the copy stays executable.
        Files.copy(Path.of("stubs/adb"), adb, StandardCopyOption.COPY_ATTRIBUTES);
        Files.createDirectories(dir.resolve("devices/emulator-5554"));
        // a device that does not tell its architecture, so gets no terminal wrapper
        Path uname = Files.createDirectories(dir.resolve("devices/emulator-5556/bin")).resolve("uname");
        Files.writeString(uname, "#!/bin/sh\nexit 1\n");
        uname.toFile().setExecutable(true);
        AndroidDeviceModel model = new AndroidDeviceModel(Runnable::run);
        model.handleADBPathChange(adb.toFile());
        CompletableFuture<List<IAndroidTargetDevice>> devices = new CompletableFuture<>();
        // The callback completes the future, so a list that never arrives fails the get below with
        // a timeout after 30 seconds rather than hanging the test.
        model.requestDevices(devices::complete);
        // Only serial numbers are compared, so emulator-5556 must be absent and emulator-5554 the
        // sole entry.
        assertEquals(List.of("emulator-5554"), devices.get(30, TimeUnit.SECONDS).stream()
                .map(IAndroidTargetDevice::getSerialNumber).toList());
    }
}
