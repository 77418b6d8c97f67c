/*
 * Holds an attached APK file and the names of its entries. The constructor keeps an unmodifiable
 * view of the given list, so readers of entryNames cannot change it.
 */
package com.belbelio.streamline.protocol.misc;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * An APK the user attached, with the names of the entries it holds.
 */
public final class ApkEntries {
    public final @NonNull File apkFile;
    public final @NonNull List<@NonNull String> entryNames;

    public ApkEntries(@NonNull File apkFile, @NonNull List<@NonNull String> entryNames) {
        this.apkFile = apkFile;
        // This is a view and not a copy, so changes the caller later makes to the list it passed
        // in still show here.
        this.entryNames = Collections.unmodifiableList(entryNames);
    }
}
