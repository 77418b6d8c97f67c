/*
 * An immutable pair of title and description, both set once in the constructor. toString joins
 * them with a colon, as in "Lost data: buffer full".
 */
package com.belbelio.streamline.jni.common;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A warning raised while processing a capture: a short title and a description.
 */
public final class WarningItem {
    private final @NonNull String title;
    private final @NonNull String description;

    public WarningItem(@NonNull String title, @NonNull String description) {
        this.title = title;
        this.description = description;
    }

    public @NonNull String getTitle() {
        return title;
    }

    public @NonNull String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return title + ": " + description;
    }
}
