/*
 * Runs BasicSshDeviceConnection against the loopback sshd that TestSshd starts. The tests cover
 * command output and exit status, scp in both directions, port forwarding with key login, and
 * rejection of a wrong password or of a host name missing from known_hosts. Each test calls
 * TestSshd.start first; that call skips the test when sshd or root is missing, and starts the
 * server only once per run.
 */
package com.belbelio.streamline.deviceconn.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.ssh.IBasicSshDeviceConnection.WrapMode;

import gnu.trove.map.hash.TIntIntHashMap;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasicSshDeviceConnectionTest {
    @Test
    void runsCommandAndCopiesFilesByPassword(@TempDir Path dir) throws Exception {
        TestSshd.start();
        try (BasicSshDeviceConnection ssh = new BasicSshDeviceConnection(TestSshd.config(TestSshd.PASSWORD), null,
                new TIntIntHashMap())) {
            final String home = ssh.getUserHome();
            // The script's $0 is the extra argument "a b", so the one echoed line shows that an
            // argument holding a space, and a quoted apostrophe, arrive as one word. The script
            // also makes d/e/f and the link l.txt for the pulls below, then exits 3.
            final InteractiveCommandResult result = ssh.runCommandAndGetOutput(WrapMode.DEFAULT, "sh", "-c",
                    "echo \"it's $0\"; echo err >&2; mkdir -p d/e; echo x > d/e/f; ln -sf b.txt l.txt; exit 3", "a b");
            assertEquals(List.of("it's a b"), result.output);
            assertEquals(List.of("err"), result.errors);
            assertEquals("exited with 3", result.status.toString());
            // A command killed by a signal has failed.
            assertFalse(ssh.runCommandAndGetOutput(WrapMode.DEFAULT, "sh", "-c", "kill -9 $$").status.isSuccessful());

            final File local = Files.writeString(dir.resolve("a.txt"), "data").toFile();
            // scpPush takes a relative remote name and returns it resolved against the remote home
            // folder, here home plus /b.txt.
            assertEquals(home + "/b.txt", ssh.scpPush(local, "b.txt"));
            assertEquals("data", Files.readString(ssh.scpPull(false, dir.resolve("c.txt").toFile(), "b.txt").toPath()));
            // A symbolic link is pulled as the file that it names
            assertEquals("data", Files.readString(ssh.scpPull(false, dir.resolve("l.txt").toFile(), "l.txt").toPath()));
            // With true as the first argument, the whole remote folder is copied with its
            // contents, as the check of the nested file d/e/f shows.
            ssh.scpPull(true, dir.resolve("d").toFile(), home + "/d");
            assertEquals("x\n", Files.readString(dir.resolve("d/e/f")));
        }
        assertTrue(BasicSshDeviceConnection.test(TestSshd.config(TestSshd.PASSWORD)));
    }

    @Test
    void forwardsPortByKey() throws Exception {
        TestSshd.start();
        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final TIntIntHashMap ports = new TIntIntHashMap();
            ports.put(target.getLocalPort(), 0);
            // TestSshd.config(null) logs in with the throwaway key. One byte written to the
            // forwarded local port must come out of the socket that the target accepts.
            try (BasicSshDeviceConnection ssh = new BasicSshDeviceConnection(TestSshd.config(null), null, ports);
                    Socket local = new Socket(InetAddress.getLoopbackAddress(),
                            ssh.getLocalPortForRemoteForward(target.getLocalPort()));
                    Socket remote = target.accept()) {
                local.getOutputStream().write(42);
                assertEquals(42, remote.getInputStream().read());
            }
        }
    }

    @Test
    void rejectsWrongPasswordAndUnknownHostKey() throws Exception {
        TestSshd.start();
        assertThrows(InvalidCredentialException.class,
                () -> new BasicSshDeviceConnection(TestSshd.config("wrong"), null, new TIntIntHashMap()));
        assertFalse(BasicSshDeviceConnection.test(TestSshd.config("wrong")));
        // known_hosts lists the server as 127.0.0.1 alone
        assertThrows(SshConnectionException.class, () -> new BasicSshDeviceConnection(new SshDeviceConfiguration(
                "localhost", TestSshd.port, TestSshd.USER, TestSshd.PASSWORD, List.of()), null, new TIntIntHashMap()));
    }
}
