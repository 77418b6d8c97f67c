package com.belbelio.streamline.protocol.misc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Looks up attached APK entries either by exact filename or by an APK name fragment found in an
 * executable path.
 */
public class AttachedApkEntries {
    private final @NonNull Map<@NonNull String, @NonNull ApkEntries> apksByName;
    private final @NonNull Map<@NonNull String/*"/<APK name without extension>-" path fragment*/, @NonNull ApkEntries> possiblePackageFragments = new HashMap<>();

    public AttachedApkEntries(final @NonNull Map<@NonNull String/*APK filename*/, @NonNull ApkEntries> apksByName) {
        this.apksByName = apksByName;
        // index each APK by the path fragment "/<name>-" that an executable path is expected to contain
        apksByName.entrySet().stream().filter(n -> n.getKey().endsWith(".apk")).forEach(e -> {
            String n = e.getKey();
            // For example "app.apk" gives the key "/app-"; names not ending in ".apk" are left out
            // of this index but can still be found by filename.
            String k = String.format("/%s-", n.substring(0, n.length() - ".apk"
                    .length()));
            possiblePackageFragments.put(k, e.getValue());
        });
    }

    public @Nullable ApkEntries getApkEntriesByFilename(@NonNull String filename) {
        return apksByName.get(filename);
    }

    /**
     * If exactly one APK name fragment matches the path Streamline receives for the executable, returns the
     * entries of that APK.
     *
     * @param executableCompletePath the complete path Streamline receives for the executable
     *
     * @return the APK Entries if exactly one APK matches, or null
     */
    public @Nullable ApkEntries getApkEntriesForNameMatched(@NonNull String
            executableCompletePath) {
        // Every contained fragment is collected, so overlapping names such as "/app-" and
        // "/app-lite-" can both match a path and make the result null.
        final List<ApkEntries> apkEntries = possiblePackageFragments.entrySet().stream().filter(n -> executableCompletePath.contains(n.getKey())).map(n -> n.getValue
                ()).collect(Collectors.toList());

        // only return an unambiguous match
        return apkEntries.size() == 1 ? apkEntries.get(0) : null;
    }

    public boolean hasApksAttached() {
        return !apksByName.isEmpty();
    }

    /**
     * If there's a single APK attached, returns its entries, otherwise null.
     *
     * @return the entries of the only APK; null if there's no APK or there are multiple APKs.
     */
    public @Nullable ApkEntries getOnlyApk() {
        if (apksByName.size() != 1) {
            return null;
        }

        // The size check above guarantees exactly one value here.
        return apksByName.values().iterator().next();
    }
}
