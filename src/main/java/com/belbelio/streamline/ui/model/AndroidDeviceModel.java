/*
 * Runs two single daemon threads: a scheduler that lists adb devices every 5 s once requestDevices
 * has set a callback, and a worker that lists packages. Per-serial command runners, device facts
 * and package lists are cached in concurrent maps, and all three are emptied when the adb path
 * changes. Results and state changes go through runOnUIThread, so properties and callbacks are
 * touched only there. Until handleADBPathChange has made a runner, scans report an empty device
 * list.
 */
package com.belbelio.streamline.ui.model;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.adb.AdbCommandRunner;
import com.belbelio.streamline.deviceconn.adb.AdbDeviceRootMode;
import com.belbelio.streamline.deviceconn.adb.AdbProcessRunner;
import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;
import com.belbelio.streamline.deviceconn.adb.IAdbProcessRunner;
import com.belbelio.streamline.deviceconn.adb.utils.AdbInstalledPackage;
import com.belbelio.streamline.deviceconn.adb.utils.AdbPackageEnumeration;
import com.belbelio.streamline.ui.vm.DeviceRefreshCallbackResult;
import com.belbelio.streamline.ui.vm.IAndroidDeviceModel;
import com.belbelio.streamline.ui.vm.IAndroidPackage;
import com.belbelio.streamline.ui.vm.IAndroidTargetDevice;
import com.belbelio.streamline.ui.vm.IAndroidTargetDevice.RunAsInfo;
import com.belbelio.streamline.ui.vm.IAndroidTargetDevice.Status;
import com.belbelio.streamline.ui.vm.IPackageRefreshCallback;
import com.belbelio.utils.collections.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Lists the devices adb knows, every few seconds, and their packages, on background threads; results
 * reach the callbacks on the UI thread.
 */
public final class AndroidDeviceModel implements IAndroidDeviceModel {
    /**
     * Used both as the first delay and as the gap between the end of one scan and the start of the
     * next.
     */
    private static final long SCAN_PERIOD_SECONDS = 5;
    private static final String GATORD = "gatord";
    private static final String WAIT_PROCESS = "--wait-process";

    private final @NonNull Consumer<@NonNull Runnable> runOnUIThread;
    /**
     * One thread, so a scan queued by requestDevices never overlaps a periodic one.
     */
    private final ScheduledExecutorService scanner = Executors.newSingleThreadScheduledExecutor(daemon("adb-devices"));
    /**
     * Package listings run one at a time, in the order they were requested.
     */
    private final ExecutorService lister = Executors.newSingleThreadExecutor(daemon("adb-packages"));
    private final SimpleBooleanProperty scanActive = new SimpleBooleanProperty(false);
    private final SimpleObjectProperty<@Nullable Throwable> browserException = new SimpleObjectProperty<>();
    private final Map<String, IAdbCommandRunner> runners = new ConcurrentHashMap<>();
    /** What doesn't change while a device stays attached, read once per device */
    private final Map<String, DeviceFacts> facts = new ConcurrentHashMap<>();
    /**
     * Keys are the serial plus "/debuggable" or "/all", so the two filters are cached apart.
     */
    private final Map<String, List<IAndroidPackage>> packages = new ConcurrentHashMap<>();
    /**
     * Shared by all listings: cancelPackageListing sets it and each new request clears it.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private volatile @Nullable File adb;
    private volatile @Nullable IAdbProcessRunner adbRunner;
    private volatile @Nullable Consumer<@NonNull List<@NonNull IAndroidTargetDevice>> devicesCallback;

    /**
     * @param runOnUIThread runs a task on the UI thread
     */
    public AndroidDeviceModel(@NonNull Consumer<@NonNull Runnable> runOnUIThread) {
        this.runOnUIThread = runOnUIThread;
        scanner.scheduleWithFixedDelay(this::scan, SCAN_PERIOD_SECONDS, SCAN_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Daemon threads, so neither executor keeps the JVM running at exit.
     */
    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    @Override
    public @NonNull ADBPathChangeOutcome handleADBPathChange(@Nullable File newAdb) {
        // The caches are emptied first, so runners bound to the old adb are never reused, even
        // when the new path fails.
        runners.clear();
        facts.clear();
        packages.clear();
        adb = null;
        adbRunner = null;
        if (newAdb == null) {
            return ADBPathChangeOutcome.NULL_PATH;
        }
        try {
            adbRunner = AdbProcessRunner.tryCreate(newAdb.getPath());
        } catch (IOException e) {
            return ADBPathChangeOutcome.FAILURE;
        }
        // adb is recorded whenever tryCreate does not throw; a null runner still gives FAILURE and
        // scans then find nothing.
        adb = newAdb;
        return adbRunner != null ? ADBPathChangeOutcome.SUCCESS : ADBPathChangeOutcome.FAILURE;
    }

    @Override
    public void requestDevices(@NonNull Consumer<@NonNull List<@NonNull IAndroidTargetDevice>> callback) {
        // Replaces any earlier callback; the periodic scans report to the newest one from then on.
        devicesCallback = callback;
        scanner.execute(this::scan);
    }

    private void scan() {
        // The volatile field is read once so a whole scan reports to one callback.
        Consumer<List<IAndroidTargetDevice>> callback = devicesCallback;
        if (callback == null) {
            return;
        }
        // without adb nothing is scanned: the view shows no scan then
        boolean active = adbRunner != null;
        // The indicator is true only while a scan with adb runs; the finally block always sets it
        // back to false.
        runOnUIThread.accept(() -> scanActive.set(active));
        try {
            List<IAndroidTargetDevice> devices = listDevices();
            runOnUIThread.accept(() -> callback.accept(devices));
        } catch (IOException | RuntimeException e) {
            // On an error the callback is skipped for this round and only the exception property
            // changes.
            runOnUIThread.accept(() -> browserException.set(e));
        } finally {
            runOnUIThread.accept(() -> scanActive.set(false));
        }
    }

    private List<IAndroidTargetDevice> listDevices() throws IOException {
        IAdbProcessRunner runner = adbRunner;
        List<IAndroidTargetDevice> devices = new ArrayList<>();
        if (runner == null) {
            return devices;
        }
        InteractiveCommandResult result = runner.runCommandAndGetOutput("devices");
        if (!result.status.isSuccessful()) {
            throw new IOException("adb devices: " + result.errorsAndOutputJoined());
        }
        for (String line : result.output) {
            String[] f = line.strip().split("\\s+");
            // Skips the header, the "* daemon ..." lines and blank lines; a blank line splits to
            // one field.
            if (f.length < 2 || line.startsWith("List of devices") || line.startsWith("*")) {
                continue;
            }
            try {
                // The second column decides: "device" is probed, "unauthorized" is marked so, and
                // any other state, such as "offline", counts as offline with no model.
                devices.add(switch (f[1]) {
                case "device" -> probe(f[0]);
                case "unauthorized" -> new AndroidTargetDevice(f[0], "", Status.UNAVAILABLE_UNAUTHORIZED,
                        AdbDeviceRootMode.NONE, false, null);
                default -> new AndroidTargetDevice(f[0], "", Status.UNAVAILABLE_OFFLINE, AdbDeviceRootMode.NONE, false, null);
                });
            } catch (IOException | RuntimeException e) {
                // a device that can't be reached (its runner can't be made, say) is left out; the others are listed
                CommonPlugin.error(e);
            }
        }
        return devices;
    }

    /** Reads the device's model, root mode and GPU once, and each time whether gatord runs. */
    private IAndroidTargetDevice probe(String serial) throws IOException {
        IAdbCommandRunner runner = runner(serial);
        DeviceFacts known = facts.get(serial);
        // On first sighting the model is the first line of getprop, or blank if that fails, and
        // Mali means "ls /dev/mali0" succeeded.
        if (known == null) {
            InteractiveCommandResult model = runner.runCommandAndGetOutput("getprop", "ro.product.model");
            known = new DeviceFacts(runner.detectRootMode(),
                    model.status.isSuccessful() && !model.output.isEmpty() ? model.output.get(0).strip() : "",
                    runner.runCommandAndGetOutput("ls", "/dev/mali0").status.isSuccessful());
            facts.put(serial, known);
        }
        Status status = Status.AVAILABLE;
        RunAsInfo runAs = null;
        // Any gatord makes the device busy; the last one carrying --wait-process sets the run-as
        // details.
        for (String[] gatord : gatords(runner)) {
            status = Status.UNAVAILABLE_GATORD_RUNNING;
            // Fields 0 and 1 are the pid and the executable, and i + 1 must exist for the value.
            // For "12 /data/local/tmp/gatord --wait-process com.ex.app:svc" the package is
            // "com.ex.app" and the process "com.ex.app:svc".
            for (int i = 2; i + 1 < gatord.length; i++) {
                if (gatord[i].equals(WAIT_PROCESS)) {
                    runAs = new RunAsInfo(gatord[i + 1].split(":")[0], gatord[i + 1]);
                    status = Status.AVAILABLE_GATORD_RUNNING_PACKAGE;
                }
            }
        }
        return new AndroidTargetDevice(serial, known.name(), status, known.rootMode(), known.mali(), runAs);
    }

    private record DeviceFacts(AdbDeviceRootMode rootMode, String name, boolean mali) {
    }

    /** @return pid and arguments of each gatord process on the device */
    private static List<String[]> gatords(IAdbCommandRunner runner) throws IOException {
        List<String[]> found = new ArrayList<>();
        // ps prints no header with "pid=,args="; a line counts when it starts with digits and the
        // executable's base name is exactly "gatord", so "/data/local/tmp/gatord" matches and
        // "gatord2" does not.
        for (String line : runner.runCommandAndGetOutput("ps", "-A", "-o", "pid=,args=").output) {
            String[] f = line.strip().split("\\s+");
            if (f.length >= 2 && f[0].matches("\\d+") && new File(f[1]).getName().equals(GATORD)) {
                found.add(f);
            }
        }
        return found;
    }

    /**
     * Runners are made lazily per serial against the current adb and then reused until the path
     * changes.
     */
    private IAdbCommandRunner runner(String serial) throws IOException {
        IAdbCommandRunner runner = runners.get(serial);
        File a = adb;
        if (runner == null) {
            if (a == null) {
                throw new IOException("no adb");
            }
            runner = new AdbCommandRunner(a, serial);
            runners.put(serial, runner);
        }
        return runner;
    }

    @Override
    public @NonNull SimpleBooleanProperty scanActiveProperty() {
        return scanActive;
    }

    @Override
    public @NonNull SimpleObjectProperty<@Nullable Throwable> targetBrowserExceptionProperty() {
        return browserException;
    }

    /** Kills every gatord on the device, with the device's root mode, and waits up to 2 s for them to end. */
    @Override
    public boolean doKillGatordOnDevice(@NonNull IAndroidTargetDevice device) {
        try {
            IAdbCommandRunner runner = runner(device.getSerialNumber());
            // The device's root mode picks how kill is wrapped: su 0, su -c, or no wrapping.
            IAdbCommandRunner.WrapMode mode = switch (device.getDeviceRootMode()) {
            case USE_SU_0 -> IAdbCommandRunner.WrapMode.SU_0;
            case USE_SU_C -> IAdbCommandRunner.WrapMode.SU_C;
            default -> IAdbCommandRunner.WrapMode.DEFAULT;
            };
            for (String[] gatord : gatords(runner)) {
                // The results of kill are ignored; whether it worked is judged by ps below.
                runner.runCommandAndGetOutput(mode, "kill", gatord[0]);
            }
            // Up to 20 polls 100 ms apart, about 2 s, then one final check decides the result.
            for (int i = 0; i < 20 && !gatords(runner).isEmpty(); i++) {
                Thread.sleep(100);
            }
            return gatords(runner).isEmpty();
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public boolean isPackageInstalled(@NonNull String serial, @NonNull RunAsInfo runAsInfo) {
        try {
            // The cancel check always answers false, so cancelPackageListing cannot stop this; any
            // failure, including an unreachable device, counts as not installed.
            new AdbPackageEnumeration(runner(serial), () -> false).discoverSinglePackage(runAsInfo.packageName());
            return true;
        } catch (IOException | AdbPackageEnumeration.InvalidPackageException e) {
            return false;
        }
    }

    @Override
    public void cancelPackageListing() {
        cancelled.set(true);
    }

    /** Lists the device's packages, one entry per launchable activity; kept until a forced refresh. */
    @Override
    public void requestPackageList(boolean forceRefresh, boolean onlyDebuggable, @NonNull IAndroidTargetDevice device,
            @NonNull IPackageRefreshCallback callback) {
        // Cleared when the request is made, so a cancel sent before this call does not stop it.
        cancelled.set(false);
        lister.execute(() -> {
            String key = device.getSerialNumber() + (onlyDebuggable ? "/debuggable" : "/all");
            try {
                // forceRefresh skips the cache, and the new list replaces the cached one.
                List<IAndroidPackage> list = forceRefresh ? null : packages.get(key);
                if (list == null) {
                    Pair<Integer, Stream<AdbInstalledPackage>> listing = AdbPackageEnumeration
                            .enumerateAsync(runner(device.getSerialNumber()), onlyDebuggable, cancelled::get);
                    List<IAndroidPackage> found = new ArrayList<>();
                    // Float division gives the fraction done: after 3 of 12 packages, 0.25.
                    float total = listing.first.intValue();
                    int done = 0;
                    for (Iterator<AdbInstalledPackage> it = listing.second.iterator(); it.hasNext();) {
                        AdbInstalledPackage p = it.next();
                        IAndroidPackage.Status status = p.debuggable() ? IAndroidPackage.Status.DEBUGGABLE
                                : IAndroidPackage.Status.NOT_DEBUGGABLE;
                        // A package with no launchable activity adds no entry but still counts
                        // towards progress.
                        p.activities().forEach(a -> found.add(new AndroidPackage(p.name(), a, status)));
                        float progress = ++done / total;
                        runOnUIThread.accept(() -> callback.withResult(DeviceRefreshCallbackResult.progress(progress)));
                    }
                    // Cancellation is checked after the stream ends; the partial list is neither
                    // cached nor reported, only a failure.
                    if (cancelled.get()) {
                        runOnUIThread.accept(() -> callback.withResult(DeviceRefreshCallbackResult.failure()));
                        return;
                    }
                    // An unmodifiable copy is cached and shared by later requests with the same
                    // key.
                    list = List.copyOf(found);
                    packages.put(key, list);
                }
                List<IAndroidPackage> result = list;
                runOnUIThread.accept(() -> callback.withResult(DeviceRefreshCallbackResult.success(result)));
            } catch (IOException | RuntimeException e) {
                runOnUIThread.accept(() -> callback.withResult(DeviceRefreshCallbackResult.failure()));
            }
        });
    }
}
