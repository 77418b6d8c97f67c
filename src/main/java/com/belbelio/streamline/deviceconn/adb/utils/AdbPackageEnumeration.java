/*
 * Lists the packages installed on an Android device through an adb command runner and attaches to
 * each its MAIN-intent activities and a debuggable flag. "pm list packages" supplies location/name
 * pairs, while two "dumpsys package" runs supply the DEBUGGABLE flags with app ids and the
 * MAIN-intent activities; these are joined by package name into AdbInstalledPackage values. The
 * async path returns the number of listed packages together with a lazy parallel stream that stops
 * taking entries once the cancellation supplier reports true. The synchronous path collects that
 * stream into a set, and discoverSinglePackage resolves one package with "pm path" against the
 * same activity map.
 */
package com.belbelio.streamline.deviceconn.adb.utils;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;
import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.Pair;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

public class AdbPackageEnumeration {
    /**
     * The first group is greedy, so the split is at the last '=':
     * "package:/data/app/com.ex-1/base.apk=com.ex" gives location "/data/app/com.ex-1/base.apk"
     * and name "com.ex".
     */
    private static final @NonNull Pattern PM_LIST_PACKAGE_PATTERN = Pattern
            .compile("package:(.+)=(.+)");
    private static final @NonNull Pattern PM_PATH_PATTERN = Pattern.compile("package:(.+)");
    /**
     * App ids below this value are treated as system packages and excluded from the debuggable
     * list.
     */
    private static final int FIRST_APP_USER_ID = 10000;
    /**
     * Matches one of three line kinds: "Package [name]", a "flags=[...]" line that holds the whole
     * word DEBUGGABLE, or an appId/userId number. A flags line without DEBUGGABLE matches no
     * alternative and is ignored.
     */
    private static final @NonNull Pattern PACKAGE_DEBUGGABILITY_INFO_PATTERN = Pattern.compile(
            "^(?:(?:Package\\s*\\[(?<pkg>.*)\\])|(?:flags=\\[(?<flags>.*\\bDEBUGGABLE\\b.*)\\])|(?:(?:appId|userId)=(?<appId>\\d+))).*");

    // package.name/activity.name
    private static final @NonNull Pattern DUMPSYS_PACKAGE_PATTERN = Pattern.compile("^(.*)/(.*)$");

    private final @NonNull IAdbCommandRunner adbRunner;
    /**
     * Polled after "pm list" returns and again while the returned stream is consumed.
     */
    private final @NonNull BooleanSupplier cancelledSupplier;

    /**
     * Extracts the sorted "package/activity" entries of MAIN intents from raw dumpsys output,
     * used when the shell pipeline cannot be run on the device.
     */
    private static @NonNull List<@NonNull String> parseDumpsysPackageOutput(
            @NonNull List<@NonNull String> dumpsysOutput) {
        // Repeats in Java what the shell pipeline in getInfoForAllPackages does with sed, grep and
        // tr.
        String output = String.join("\n", dumpsysOutput);
        String outputNoReplace = "\n";
        ArrayList<String> lines = new ArrayList<>();
        // Continuation lines of an intent entry start with eight spaces. Replacing newline plus
        // marker with a space joins each entry onto one line, e.g. "android.intent.action.MAIN:\n
        // 42 com.ex/.Main filter 7" becomes a single line holding "com.ex/.Main".
        String NL_MARKER = "        ";
        output = output.replace("\n" + NL_MARKER, " ");
        for (String line : output.split("\n")) {
            if (line.contains("android.intent.action.MAIN:")) {
                outputNoReplace += (line + "\n");
            }
        }
        // Splits the kept MAIN lines into space-separated tokens and keeps those with a '/'. The
        // leading "\n" only yields empty tokens, which are dropped.
        output = outputNoReplace.replace(" ", "\n");
        for (String line : output.split("\n")) {
            if (line.contains("/")) {
                lines.add(line);
            }
        }
        // Sorted like the pipeline's sort, but duplicates are kept; that is harmless because
        // activities are stored in sets.
        Collections.sort(lines);
        return lines;
    }

    public static final @NonNull Set<@NonNull AdbInstalledPackage> enumerate(
            @NonNull IAdbCommandRunner adbRunner,
            boolean only3rdPartyDebuggable,
            @NonNull BooleanSupplier cancelledSupplier) throws IOException {
        final AdbPackageEnumeration e = new AdbPackageEnumeration(adbRunner, cancelledSupplier);
        return e.enumerate(only3rdPartyDebuggable);
    }

    public static final @NonNull Pair<@NonNull Integer, @NonNull Stream<@NonNull AdbInstalledPackage>> enumerateAsync(
            @NonNull IAdbCommandRunner adbRunner,
            boolean only3rdPartyDebuggable,
            @NonNull BooleanSupplier cancelledSupplier) throws IOException {
        final AdbPackageEnumeration e = new AdbPackageEnumeration(adbRunner, cancelledSupplier);
        return e.enumerateAsync(only3rdPartyDebuggable);
    }

    private static @NonNull Map<@NonNull String, @NonNull String> parseListPackagesOutput(
            @NonNull List<@NonNull String> outputLines) {
        final @NonNull Map<@NonNull String, @NonNull String> packages = new HashMap<>();
        for (String line : outputLines) {
            final Matcher m = PM_LIST_PACKAGE_PATTERN.matcher(line);
            if (m.matches()) {
                // Key is the location, value the package name; a repeated location keeps the last
                // name seen.
                packages.put(NullChecking.neverNull(m.group(1)), NullChecking.neverNull(m.group(2)));
            }
        }
        return packages;
    }

    public AdbPackageEnumeration(@NonNull IAdbCommandRunner adbRunner,
            @NonNull BooleanSupplier cancelledSupplier) {
        this.adbRunner = adbRunner;
        this.cancelledSupplier = cancelledSupplier;
    }

    public final @NonNull Set<@NonNull AdbInstalledPackage> enumerate(boolean only3rdPartyDebuggable)
            throws IOException {
        return getInstalledPackages(only3rdPartyDebuggable);
    }

    public final @NonNull Pair<@NonNull Integer, @NonNull Stream<@NonNull AdbInstalledPackage>> enumerateAsync(
            boolean only3rdPartyDebuggable) throws IOException {
        return getInstalledPackagesAsync(only3rdPartyDebuggable);
    }

    /**
     * Falls back to an empty activity set and debuggable true when the name is missing from the
     * map. The async stream filters such names out first, so the fallback applies only in
     * discoverSinglePackage.
     */
    private static @NonNull AdbInstalledPackage createADBInstalledPackage(@NonNull String location,
            @NonNull String name,
            @NonNull Map<@NonNull String, Pair<@NonNull Set<@NonNull String>, Boolean>> packagesInfoMap) {
        @NonNull
        Set<@NonNull String> activities = new HashSet<>();
        boolean debuggable = true;
        if (packagesInfoMap.containsKey(name)) {
            final Pair<Set<String>, Boolean> valuePair = packagesInfoMap.get(name);
            if (valuePair != null) {
                activities = valuePair.first;
                debuggable = valuePair.second;
            }
        }
        return new AdbInstalledPackage(location, name, activities, debuggable);
    }

    private @NonNull Set<@NonNull AdbInstalledPackage> getInstalledPackages(
            boolean only3rdPartyDebuggable) throws IOException {
        final Pair<Integer, Stream<AdbInstalledPackage>> result = getInstalledPackagesAsync(
                only3rdPartyDebuggable);
        // Consumes the whole stream, so cancellation can leave the set partial.
        return result.second.collect(Collectors.toSet());
    }

    private @NonNull List<@NonNull String> getDebuggablePkgsList() throws IOException {
        ArrayList<String> resultList = new ArrayList<>();
        // Keep only the package, flags and app id lines of the Packages section
        String cmd =
                "dumpsys package p | sed -n '/^Packages:/,/^$/p' | sed 's/^ *//'  | grep -E '^(Package[^s]|flags=|appId=|userId=)'";
        // The pipeline keeps the "Packages:" section up to its first blank line, strips the
        // indentation and keeps only package, flags and id lines. "Package[^s]" skips the
        // "Packages:" header itself.
        IBasicInteractiveShell.InteractiveCommandResult completedProcess =
                adbRunner.runCommandAndGetOutput("sh", "-c", cmd);
        // Any stderr line is treated as failure, and there is no fallback here, unlike in
        // getInfoForAllPackages.
        if ((completedProcess.errors != null) && (completedProcess.errors.size() > 0)) {
            throw new AdbCommandIOException(cmd, completedProcess);
        }

        // State for the current "Package [...]" block, reset each time a new block starts.
        String pkg = null;
        boolean hasDebugFlag = false;
        boolean isSystemPackage = false;
        for (String line : completedProcess.output) {
            final Matcher matcher = PACKAGE_DEBUGGABILITY_INFO_PATTERN.matcher(line);
            if (matcher.matches()) {
                final String foundPackage = matcher.group("pkg");
                final String foundFlags = matcher.group("flags");
                final String foundAppId = matcher.group("appId");

                // Flags and id lines only count after a package header has set pkg.
                if (foundPackage != null) {
                    pkg = foundPackage;
                    hasDebugFlag = false;
                    isSystemPackage = false;
                } else if ((foundFlags != null) && (pkg != null)) {
                    hasDebugFlag = true;
                } else if ((foundAppId != null) && (pkg != null)) {
                    int appId = Integer.parseInt(foundAppId);
                    isSystemPackage = (appId < FIRST_APP_USER_ID);
                }

                // A package is added as soon as a DEBUGGABLE flag has been seen while no app id
                // below 10000 has been seen for it. Setting pkg to null then stops the same block
                // from adding it again.
                if ((pkg != null) && hasDebugFlag && !isSystemPackage) {
                    resultList.add(pkg);
                    pkg = null;
                }
            }
        }
        return resultList;
    }

    private @NonNull Map<@NonNull String, Pair<@NonNull Set<@NonNull String>, Boolean>> getInfoForAllPackages()
            throws IOException {
        final HashMap<@NonNull String, Pair<@NonNull Set<@NonNull String>, Boolean>> packageInfoMap =
                new HashMap<>();
        // Computed first, so each package's debuggable flag can be fixed when its entry is created
        // below.
        List<String> debuggablePackages = getDebuggablePkgsList();
        // Joins continuation lines, keeps MAIN-intent entries, splits them into tokens and keeps
        // sorted unique "package/activity" tokens.
        String cmd = "dumpsys package r"
                + " | sed -z 's/\\n        / /g' | grep 'android.intent.action.MAIN:' "
                + "| tr ' ' '\\n'  | grep '/' | sort | uniq";
        IBasicInteractiveShell.InteractiveCommandResult completedProcess =
                adbRunner.runCommandAndGetOutput("sh", "-c", cmd);
        final List<String> errors = completedProcess.errors;
        final @NonNull List<@NonNull String> cmdOutput;
        // A failing status or any stderr output switches to the raw dump, parsed in Java; only
        // that second run's status is checked.
        if (!completedProcess.status.isSuccessful()
                || ((errors != null) && (errors.size() > 0))) {
            // Something went wrong. Fallback to use code to parse out the info
            cmd = "dumpsys package r";
            completedProcess = adbRunner.runCommandAndGetOutput("sh", "-c", cmd);
            if (!completedProcess.status.isSuccessful()) {
                throw new AdbCommandIOException(cmd, completedProcess);
            }
            cmdOutput = parseDumpsysPackageOutput(completedProcess.output);
        } else {
            cmdOutput = completedProcess.output;
        }

        for (String line : cmdOutput) {
            // The greedy first group splits at the last '/': "com.ex/.Main" gives package "com.ex"
            // and activity ".Main".
            final Matcher matcher = DUMPSYS_PACKAGE_PATTERN.matcher(line);
            if (matcher.matches()) {
                final String pkg = matcher.group(1);
                final String activity = matcher.group(2);
                if ((pkg != null) && (activity != null)) {
                    // Creates the entry on the package's first activity, so only packages with a
                    // MAIN-intent activity appear in the map.
                    if (!packageInfoMap.containsKey(pkg)) {
                        packageInfoMap.put(pkg, new Pair<>(new HashSet<>(),
                                debuggablePackages.contains(pkg)));
                    }
                    final Pair<Set<String>, Boolean> valuePair = packageInfoMap.get(pkg);
                    if (valuePair != null) {
                        valuePair.first.add(activity);
                    }
                }
            }
        }
        return packageInfoMap;
    }

    private @NonNull Pair<
            @NonNull Integer,
            @NonNull Stream<@NonNull AdbInstalledPackage>> getInstalledPackagesAsync(
                    boolean only3rdPartyDebuggable) throws IOException {
        // "-e" lists enabled packages and "-f" adds each APK location. The flag only adds "-3" for
        // third-party packages; debuggability is reported per package, not filtered here.
        final IBasicInteractiveShell.InteractiveCommandResult completedProcess = only3rdPartyDebuggable
                ? adbRunner.runCommandAndGetOutput("pm", "list", "packages", "-e", "-f", "-3")
                : adbRunner.runCommandAndGetOutput("pm", "list", "packages", "-e", "-f");
        if (!completedProcess.status.isSuccessful()) {
            throw new AdbCommandIOException(
                    "pm list packages -e -f" + (only3rdPartyDebuggable ? " -3" : ""),
                    completedProcess);
        }
        // Cancellation during "pm list" gives a zero count and no packages, and skips both dumpsys
        // runs.
        if (isCancelled()) {
            return new Pair<>(0, Stream.empty());
        }
        final Map<@NonNull String, @NonNull String> packageInfo =
                parseListPackagesOutput(completedProcess.output);
        final Map<@NonNull String, Pair<@NonNull Set<@NonNull String>, Boolean>> packageActivityMap =
                getInfoForAllPackages();
        // The count is that of all listed packages, so it can exceed the stream's size after
        // packages without a MAIN activity are filtered out. The filter, mapping and cancellation
        // checks run only when the caller consumes the stream. Because it is unordered and
        // parallel, once cancellation is seen any of the remaining entries may be dropped.
        return new Pair<>(packageInfo.size(),
                packageInfo
                        .entrySet()
                        .parallelStream()
                        .unordered()
                        .takeWhile((e) -> !isCancelled())
                        .filter((entry) -> packageActivityMap.containsKey(entry.getValue()))
                        .map((entry) -> createADBInstalledPackage(entry.getKey(),
                                entry.getValue(), packageActivityMap)));
    }

    private boolean isCancelled() {
        return cancelledSupplier.getAsBoolean();
    }

    public static class InvalidPackageException extends Exception {
        private static final long serialVersionUID = 1L;

        public InvalidPackageException(@NonNull String packageName) {
            super(MessageFormat.format("Package \"{0}\" not available on device", packageName));
        }
    }

    /**
     * Costs a full "dumpsys package" scan of every package even though only one is returned.
     */
    public final @NonNull AdbInstalledPackage discoverSinglePackage(@NonNull String packageName)
            throws IOException, InvalidPackageException {
        final IBasicInteractiveShell.InteractiveCommandResult result =
                adbRunner.runCommandAndGetOutput("pm", "path", packageName);
        if (!result.status.isSuccessful()) {
            // A failure with no text at all means the package is unknown; a failure with text is
            // reported as a command error.
            if (result.errorsAndOutput().isEmpty()) {
                throw new InvalidPackageException(packageName);
            } else {
                throw new AdbCommandIOException("pm path " + packageName, result);
            }
        }
        // The whole result text must match "package:<path>" for the package to count as found.
        final Matcher matcher = PM_PATH_PATTERN.matcher(result.errorsOrOutputJoined());
        if (!matcher.matches()) {
            throw new InvalidPackageException(packageName);
        }
        final String location = NullChecking.neverNull(matcher.group(1));
        final Map<@NonNull String, Pair<@NonNull Set<@NonNull String>, Boolean>> packageActivityMap =
                getInfoForAllPackages();
        return createADBInstalledPackage(location, packageName, packageActivityMap);
    }

}
