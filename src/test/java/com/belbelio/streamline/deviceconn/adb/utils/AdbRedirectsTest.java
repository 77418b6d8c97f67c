/*
 * Adds an adb port forward to a local listening socket standing for the device's port, and checks
 * that it is listed, carries data and is removed. Removing it again is no error, while forwarding
 * from a port already in use fails.
 */
package com.belbelio.streamline.deviceconn.adb.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.deviceconn.adb.AdbProcessRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdbRedirectsTest {
    @Test
    void addsAndRemovesForwards(@TempDir Path dir) throws IOException {
        // Both files are needed: AdbForward.java is copied beside the adb script.
        Files.copy(Path.of("stubs/adb"), dir.resolve("adb"), StandardCopyOption.COPY_ATTRIBUTES);
        Files.copy(Path.of("stubs/AdbForward.java"), dir.resolve("AdbForward.java"));
        final AdbProcessRunner adb = new AdbProcessRunner(dir.resolve("adb").toFile());
        // A server socket on an ephemeral loopback port, with a backlog of one, takes the
        // device-side end of the forward.
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Local port 0 lets a free port be chosen; the chosen one is read back through
            // getLocalValue().
            final AdbRedirects.AdbRedirect redirect = AdbRedirects.forward(adb, "emulator-5554", 0,
                    device.getLocalPort());
            // The listing holds exactly the one forward just made, equal to the returned object.
            assertEquals(Set.of(redirect), AdbRedirects.enumerateForwards(adb));
            // The forward carries data to the device's port.
            try (Socket local = new Socket(InetAddress.getLoopbackAddress(), redirect.getLocalValue().asInt());
                    Socket remote = device.accept()) {
                local.getOutputStream().write(42);
                // A byte written to the local end arrives at the device socket.
                assertEquals(42, remote.getInputStream().read());
            }
            // Removes every forward of this device, leaving the listing empty.
            AdbRedirects.removeAllForDevice(adb, "emulator-5554");
            assertEquals(Set.of(), AdbRedirects.enumerateForwards(adb));
            // Removing a forward that is gone is no error; forwarding a port that is taken is.
            AdbRedirects.remove(adb, redirect);
            // The device's own listening port is taken, so forwarding from it fails with an error
            // message that starts with the adb forward command.
            assertTrue(assertThrows(AdbCommandIOException.class,
                    () -> AdbRedirects.forward(adb, "emulator-5554", device.getLocalPort(), 1)).getMessage()
                    .startsWith("adb forward ("));
        }
    }
}
