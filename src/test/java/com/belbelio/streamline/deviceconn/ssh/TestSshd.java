package com.belbelio.streamline.deviceconn.ssh;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;

/**
 * The real OpenSSH sshd on a loopback port, with a throwaway host key, which is added to ~/.ssh/known_hosts (the
 * build folder in the tests), and a test user who logs in by password or by a throwaway key. Started once for the
 * tests that need it; needs root.
 */
public final class TestSshd {
    public static final String USER = "sltest";
    /**
     * Random for each JVM; start sets it on the user every time, even when the user already
     * existed.
     */
    static final String PASSWORD = UUID.randomUUID().toString();
    public static Path dir;
    public static int port;
    private static Process sshd;

    private static int run(String... command) throws IOException, InterruptedException {
        // Output and errors are thrown away; only the exit status comes back, which start uses
        // from id alone.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start()
                .waitFor();
    }

    public static synchronized void start() throws Exception {
        assumeTrue(new File("/usr/sbin/sshd").canExecute() && System.getProperty("user.name").equals("root"),
                "needs OpenSSH's sshd and root");
        // Later calls return here, after the assumption, so a machine without sshd or root still
        // skips every test.
        if (sshd != null) {
            return;
        }
        dir = Files.createTempDirectory("sshd");
        dir.toFile().setReadable(true, false);
        dir.toFile().setExecutable(true, false);
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir + "/host");
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir + "/user");
        Files.copy(dir.resolve("user.pub"), dir.resolve("authorized_keys")).toFile().setReadable(true, false);
        Path knownHosts = Files.createDirectories(Path.of(System.getProperty("user.home"), ".ssh")).resolve("known_hosts");
        // id exits nonzero when the user does not exist; only then is the user made here and
        // deleted at exit.
        final boolean created = run("id", USER) != 0;
        if (created) {
            run("useradd", "-m", "-s", "/bin/bash", USER);
        }
        run("sh", "-c", "echo '" + USER + ":" + PASSWORD + "' | chpasswd");
        Files.createDirectories(Path.of("/run/sshd"));
        // Binds port 0 to learn a free port, then closes the socket so that sshd can bind that
        // port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Files.writeString(knownHosts, "[127.0.0.1]:" + port + " " + Files.readString(dir.resolve("host.pub")),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // StrictModes no lets sshd use key files in the temporary folder whatever their owner and
        // modes, and AllowUsers limits logins to the test user.
        Files.writeString(dir.resolve("sshd_config"), String.join("\n", "Port " + port, "ListenAddress 127.0.0.1",
                "HostKey " + dir + "/host", "PidFile none", "AuthorizedKeysFile " + dir + "/authorized_keys",
                "StrictModes no", "UsePAM no", "PasswordAuthentication yes", "AllowTcpForwarding yes",
                "Subsystem sftp internal-sftp", "AllowUsers " + USER, ""));
        // -D keeps sshd in the foreground, so this Process is the server itself and destroy stops
        // it. -e sends its log to standard error, which ends up in sshd.log for the failure
        // message below.
        sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir + "/sshd_config").redirectErrorStream(true)
                .redirectOutput(dir.resolve("sshd.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            sshd.destroy();
            try {
                run("rm", "-rf", dir.toString());
                if (created) {
                    run("userdel", "-r", USER);
                }
            } catch (Exception e) {
                // left behind
            }
        }));
        // Tries to connect up to 100 times, 50 ms apart, about five seconds, before giving up with
        // the log.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IOException("sshd did not start: " + Files.readString(dir.resolve("sshd.log")));
    }

    /**
     * @param password the password, or null to log in with the key
     */
    static SshDeviceConfiguration config(String password) {
        return new SshDeviceConfiguration("127.0.0.1", port, USER, password, List.of(dir.resolve("user").toFile()));
    }
}
