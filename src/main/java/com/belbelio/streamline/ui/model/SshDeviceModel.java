/*
 * Polls every SSH target on one daemon thread: it connects, runs a single shell probe, and from
 * the process list and the TCP socket table decides whether the gatord port is free, held by
 * gatord (killable or not) or held by something else. The targets are a copy-on-write snapshot of
 * the observable list, refreshed on each change with an extra check. Per-launcher status
 * properties are written through runOnUIThread, and one more property follows the selected
 * launcher's status.
 */
package com.belbelio.streamline.ui.model;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.ssh.BasicSshDeviceConnection;
import com.belbelio.streamline.deviceconn.ssh.IBasicSshDeviceConnection.WrapMode;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser.SSHTargetConfig;
import com.belbelio.streamline.deviceconn.ssh.SshDeviceConfiguration;
import com.belbelio.streamline.ui.vm.ISshDeviceModel;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;
import com.belbelio.streamline.ui.vm.ITargetDevice;
import com.belbelio.streamline.ui.vm.SshDeviceStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import gnu.trove.map.hash.TIntIntHashMap;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Checks every few seconds, over SSH, whether gatord or another program holds each target's gatord
 * port.
 */
public final class SshDeviceModel implements ISshDeviceModel {
    private static final long CHECK_PERIOD_SECONDS = 5;
    private static final String GATORD = "gatord";
    /** Prints the login user, the processes, a marker line and the TCP sockets. */
    private static final String PROBE = "id -un; ps -e -o pid=,user=,args=; echo ==; cat /proc/net/tcp /proc/net/tcp6 2>/dev/null";

    /**
     * One property per launcher, made on first request and kept from then on.
     */
    private final Map<ISshTargetLauncher, SimpleObjectProperty<SshDeviceStatus>> statuses = new HashMap<>();
    /**
     * Copy-on-write, so the checker thread walks a stable snapshot while the list listener
     * replaces the contents.
     */
    private final List<ISshTargetLauncher> targets = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService checker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ssh-status");
        t.setDaemon(true);
        return t;
    });

    @Override
    public @NonNull ObjectProperty<@NonNull SshDeviceStatus> startCheckingDeviceStatuses(
            @NonNull ObservableList<@NonNull ISshTargetLauncher> devices,
            @NonNull ObjectProperty<@Nullable ISshTargetLauncher> selected,
            @NonNull Consumer<@NonNull Runnable> runOnUIThread) {
        SimpleObjectProperty<SshDeviceStatus> selectedStatus = new SimpleObjectProperty<>(SshDeviceStatus.UNAVAILABLE_UNKNOWN);
        // Copies the selected launcher's status into selectedStatus; it runs on each selection
        // change and after each status update.
        Runnable follow = () -> {
            ISshTargetLauncher s = selected.get();
            selectedStatus.set(s == null ? SshDeviceStatus.UNAVAILABLE_UNKNOWN : getStatusPropertyFor(s).get());
        };
        selected.addListener((o, a, b) -> follow.run());
        Runnable checkAll = () -> {
            for (ISshTargetLauncher target : targets) {
                // Each check blocks on an SSH round trip, so targets are checked one after
                // another.
                SshDeviceStatus status = check(target);
                runOnUIThread.accept(() -> {
                    getStatusPropertyFor(target).set(status);
                    follow.run();
                });
            }
        };
        // Any change rebuilds the targets from the whole list and queues an extra check at once.
        devices.addListener((ListChangeListener<ISshTargetLauncher>) c -> {
            targets.clear();
            targets.addAll(devices);
            checker.execute(checkAll);
        });
        targets.addAll(devices);
        // No initial delay, so the first check starts immediately.
        checker.scheduleWithFixedDelay(checkAll, 0, CHECK_PERIOD_SECONDS, TimeUnit.SECONDS);
        return selectedStatus;
    }

    @Override
    public @NonNull SimpleObjectProperty<SshDeviceStatus> getStatusPropertyFor(@NonNull ISshTargetLauncher launcher) {
        return statuses.computeIfAbsent(launcher, l -> new SimpleObjectProperty<>(SshDeviceStatus.UNAVAILABLE_UNKNOWN));
    }

    /** Kills the gatord processes of the target with the device's address. */
    @Override
    public boolean doKillGatordOnDevice(@NonNull ITargetDevice device) {
        for (ISshTargetLauncher target : targets) {
            if (target.getTargetAddress().equals(device.getTargetAddress())) {
                try (BasicSshDeviceConnection c = connect(target.getSSHTargetConfig())) {
                    // The base name of the configured gator path, so "/opt/bin/gatord2" gives
                    // "gatord2" and a renamed binary is killed as well.
                    String gatordName = new File(target.getGatorPath()).getName();
                    // awk splits the executable path on "/" and compares its last component with
                    // both names, printing each match's pid for kill.
                    c.runCommandAndGetOutput(WrapMode.DEFAULT, "sh", "-c", "kill $(ps -e -o pid=,args= | awk '{n = split($2, p, \"/\")} p[n] == \""
                            + GATORD + "\" || p[n] == \"" + gatordName + "\" {print $1}')");
                    // After 0.5 s the target is probed again; the result is true only when the
                    // port is now free and no gatord is left.
                    Thread.sleep(500);
                    SshDeviceStatus status = check(target);
                    // Unlike the periodic checks, this set runs on the caller's thread and not
                    // through runOnUIThread.
                    getStatusPropertyFor(target).set(status);
                    return status == SshDeviceStatus.AVAILABLE;
                } catch (IOException e) {
                    return false;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }

    private static BasicSshDeviceConnection connect(SSHTargetConfig config) throws IOException {
        return new BasicSshDeviceConnection(configuration(config), null, new TIntIntHashMap());
    }

    /** @return how to log in to the target: with its identity files, else the user's default keys */
    public static @NonNull SshDeviceConfiguration configuration(@NonNull SSHTargetConfig config) {
        // A copy, so the default keys added below never go into the config's own list.
        List<File> keys = new ArrayList<>(config.identityFiles());
        if (keys.isEmpty()) {
            // Default keys are used only when no identity file is configured, in this order, and
            // only those that exist.
            for (String name : new String[] { "id_ed25519", "id_ecdsa", "id_rsa" }) {
                File key = new File(System.getProperty("user.home"), ".ssh/" + name);
                if (key.isFile()) {
                    keys.add(key);
                }
            }
        }
        return new SshDeviceConfiguration(config.hostname(), config.port(), config.username(), null, keys);
    }

    /** @return the state of the target's gatord port, UNAVAILABLE_UNKNOWN if the target cannot be asked */
    static @NonNull SshDeviceStatus check(@NonNull ISshTargetLauncher target) {
        InteractiveCommandResult result;
        try (BasicSshDeviceConnection c = connect(target.getSSHTargetConfig())) {
            result = c.runCommandAndGetOutput(WrapMode.DEFAULT, "sh", "-c", PROBE);
        } catch (IOException | RuntimeException e) {
            return SshDeviceStatus.UNAVAILABLE_UNKNOWN;
        }
        List<String> lines = result.output;
        // No output at all, not even the login name, counts as unknown.
        if (lines.isEmpty()) {
            return SshDeviceStatus.UNAVAILABLE_UNKNOWN;
        }
        String login = lines.get(0).strip();
        String gatordName = new File(target.getGatorPath()).getName();
        boolean gatord = false;
        boolean othersGatord = false;
        boolean listening = false;
        // /proc/net/tcp shows the local address as hex "IP:PORT"; port 8080 gives ":1F90 ", and
        // the trailing space, matched against the field plus a space, anchors it at the end.
        String port = String.format(":%04X ", Integer.valueOf(target.getGatorPortNumeric()));
        boolean sockets = false;
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.strip().split("\\s+");
            if (line.strip().equals("==")) {
                sockets = true;
            } else if (!sockets && f.length >= 3 && (new File(f[2]).getName().equals(gatordName)
                    || new File(f[2]).getName().equals(GATORD))) {
                gatord = true;
                // Another user's gatord can't be killed unless the login is root: login "pi" with
                // a gatord owned by "root" sets this.
                othersGatord |= !f[1].equals(login) && !login.equals("root");
            } else if (sockets && f.length > 3 && (f[1].toUpperCase(Locale.ROOT) + " ").contains(port)
                    && f[3].equals("0A")) {
                listening = true;
            }
        }
        // A listening port wins over a bare gatord process, and a gatord on the port is split by
        // whether its owner is another user.
        if (listening && gatord) {
            return othersGatord ? SshDeviceStatus.UNAVAILABLE_UNKILLABLE_GATORD_RUNNING
                    : SshDeviceStatus.UNAVAILABLE_KILLABLE_GATORD_RUNNING;
        }
        if (listening) {
            return SshDeviceStatus.UNAVAILABLE_NON_GATORD_USING_PORT;
        }
        // A gatord that doesn't hold the port still makes the target unavailable.
        return gatord ? SshDeviceStatus.UNAVAILABLE_GATORD_PROCESS_FOUND : SshDeviceStatus.AVAILABLE;
    }
}
