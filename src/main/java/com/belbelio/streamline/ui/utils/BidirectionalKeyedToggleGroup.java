/*
 * Keeps a key property and a ToggleGroup's selection in step both ways: the constructor puts every
 * mapped toggle into one group, then a key listener selects the matching toggle and a selection
 * listener writes the matching key back. Both listeners also run once at creation with the current
 * values.
 */
package com.belbelio.streamline.ui.utils;

import java.util.Map;
import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.ui.services.IDisposable;

/**
 * Keeps the selection of a {@link ToggleGroup} and a key property in sync, each toggle being identified by a key.
 */
public final class BidirectionalKeyedToggleGroup<K, T extends Toggle> {
    protected final @NonNull ToggleGroup toggleGroup = new ToggleGroup();
    /**
     * These fields hold the only strong references to the weakly registered listeners, so they
     * keep the sync alive as long as this object lives.
     */
    private final @NonNull IDisposable activeKeyChangeListener;
    private final @NonNull IDisposable selectedToggleChangeListener;
    private final @NonNull Map<@NonNull K, @NonNull T> toggles;

    public static <K, T extends Toggle> @NonNull BidirectionalKeyedToggleGroup<K, T> create(
            final @NonNull ObjectProperty<@NonNull K> activeKey,
            final @NonNull Map<@NonNull K, @NonNull T> toggles) {
        return new BidirectionalKeyedToggleGroup<>(activeKey, toggles);
    }

    public BidirectionalKeyedToggleGroup(final @NonNull ObjectProperty<@NonNull K> activeKey,
            final @NonNull Map<@NonNull K, @NonNull T> toggles) {
        if (toggles.isEmpty()) {
            throw new IllegalArgumentException("no toggles");
        }
        this.toggles = toggles;

        toggles.forEach((k, t) -> t.setToggleGroup(toggleGroup));
        // This must run before the reverse listener: it selects the toggle for the key's current
        // value, otherwise mapping the still-empty selection would throw.
        this.activeKeyChangeListener = ObservableUtils.onChange(activeKey, this::selectToggle);
        this.selectedToggleChangeListener = ObservableUtils
                .mapValue(toggleGroup.selectedToggleProperty(), activeKey, this::mapToggleToKey);
    }

    public void selectToggle(final @NonNull K key) {
        final T toggle = toggles.get(key);
        if (toggle == null) {
            // A key with no toggle, including the initial key, throws here.
            throw new IllegalStateException("Invalid toggle selection key: " + key);
        }
        toggleGroup.selectToggle(toggle);
    }

    private @NonNull K mapToggleToKey(final Toggle toggle) {
        final Optional<Map.Entry<K, T>> entryOpt =
                toggles.entrySet().stream().filter(e -> e.getValue() == toggle).findFirst();
        final Map.Entry<K, T> entry = entryOpt.orElse(null);
        if (entry == null) {
            throw new IllegalStateException("Invalid toggle: " + toggle);
        }
        return entry.getKey();
    }
}
