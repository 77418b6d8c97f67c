/*
 * Keeps the landing page's preferences as string pairs in one Properties map, read once from the
 * file when the object is made and written back whole by every set and setList. Lists are kept as
 * numbered keys, key.0, key.1 and so on, read up to the first gap. The methods that read or change
 * the map are synchronized on the instance, and getBoolean and setBoolean go through them.
 */
package com.belbelio.streamline.ui.part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The landing page's preferences in one properties file, saved on each change.
 */
public final class LandingPageSettings {
    /** The system property naming the settings file. */
    public static final @NonNull String FILE_PROPERTY = "streamline.settings";

    private final @NonNull File file;
    private final @NonNull Properties properties = new Properties();

    /**
     * @param file the file to read, if it exists, and to write
     */
    public LandingPageSettings(@NonNull File file) {
        this.file = file;
        // A missing file, or a path that is a directory, leaves the settings empty; a file that
        // can't be read makes the constructor throw.
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** @return the file named by {@link #FILE_PROPERTY}, else ~/.streamline/landing-page.properties */
    public static @NonNull File defaultFile() {
        String name = System.getProperty(FILE_PROPERTY);
        // With no system property set, the path is resolved under the user's home directory.
        return name != null ? new File(name)
                : new File(System.getProperty("user.home"), ".streamline/landing-page.properties");
    }

    /** @return the file the settings are kept in */
    public @NonNull File getFile() {
        return file;
    }

    public synchronized @Nullable String get(@NonNull String key) {
        return properties.getProperty(key);
    }

    public synchronized @NonNull String get(@NonNull String key, @NonNull String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /** Sets the value, or removes it for {@code null}, and saves. */
    public synchronized void set(@NonNull String key, @Nullable String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        save();
    }

    public boolean getBoolean(@NonNull String key, boolean defaultValue) {
        // A stored value other than "true", in any case, reads as false; for example "yes" gives
        // false, while a missing key gives the default.
        return Boolean.parseBoolean(get(key, Boolean.toString(defaultValue)));
    }

    public void setBoolean(@NonNull String key, boolean value) {
        set(key, Boolean.toString(value));
    }

    /** @return the list stored under key.0, key.1, ... */
    public synchronized @NonNull List<@NonNull String> getList(@NonNull String key) {
        List<String> list = new ArrayList<>();
        // Reading stops at the first missing index, so with key.0=a and key.2=c the list is [a]
        // only.
        for (String v; (v = properties.getProperty(key + "." + list.size())) != null;) {
            list.add(v);
        }
        return list;
    }

    public synchronized void setList(@NonNull String key, @NonNull List<@NonNull String> values) {
        // The remove call does the work and the loop stops at the first absent index, so the old
        // list is cleared only as far as it is unbroken.
        for (int i = 0; properties.remove(key + "." + i) != null; i++) {
            // removes the old list
        }
        // The new values are written from index 0 with no gap, so getList reads back exactly this
        // list.
        for (int i = 0; i < values.size(); i++) {
            properties.setProperty(key + "." + i, values.get(i));
        }
        save();
    }

    /** @return the keys, sorted */
    public synchronized @NonNull List<@NonNull String> keys() {
        // The TreeSet sorts the names and drops duplicates; only pairs whose key and value are
        // both strings are listed.
        return new ArrayList<>(new TreeSet<>(properties.stringPropertyNames()));
    }

    private void save() {
        try {
            // The absolute form is used so that a bare file name still has a parent folder to
            // create.
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            // A failed write throws, but the map has already been changed, so the new value stays
            // in memory unsaved.
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                properties.store(out, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
