package com.belbelio.streamline.ui.utils;

import com.belbelio.utils.ListUtils;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.beans.value.WritableValue;
import javafx.scene.control.FocusModel;
import javafx.scene.control.SelectionModel;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.ui.services.IDisposable;

public final class ObservableUtils<T> {

    public static <T> @NonNull IDisposable bindSingleSelectionBidirectional(
            final @NonNull ObjectProperty<@Nullable T> selectedValue, final @NonNull SelectionModel<T> selectionModel) {
        // Added first, so at binding time the property's value is pushed into the model; the
        // model-to-value listener then fires at once and writes the resulting selection back.
        final IDisposable valueToModelListener = ObservableUtils.onChange(selectedValue, n -> {
            if (n == null) {
                selectionModel.clearSelection();
            } else {
                selectionModel.select(n);
            }
        });
        // Setting the property to its current value notifies no change listener, which stops the
        // two listeners from echoing each other.
        final IDisposable modelToValueListener =
                ObservableUtils.onChange(selectionModel.selectedItemProperty(), n -> selectedValue.set(n));
        return new IDisposable() {
            @Override
            public void dispose() {
                valueToModelListener.dispose();
                modelToValueListener.dispose();
            }
        };
    }

    /**
     * <p>
     * Every time the focus or the selection changes, the focus is removed if the selected item is not valid.
     * The check is run later on the JavaFX application thread.
     * </p>
     * <p>
     * <strong>It must be disposed when it's destroyed!</strong>
     * </p>
     * 
     * @param predicate returns true if the selection is valid
     */
    @NonNull
    public static <T> IDisposable bindSingleSelectionHiddenFocus(final @NonNull SelectionModel<T> selectionModel,
            final @NonNull FocusModel<T> focusModel, final @NonNull Predicate<T> predicate) {
        // The check is deferred to the JavaFX application thread, after the current change has
        // finished propagating.
        return bindSingleSelectionHiddenFocus(Platform::runLater, selectionModel, focusModel, predicate);
    }

    public static <V> @NonNull IDisposable hideChild(final @NonNull ObservableBooleanValue hiddenProperty,
            final @NonNull List<@NonNull V> childList, final @NonNull V child) {
        // Runs at once with the current state. Hiding clears the whole list, not just the child.
        return ObservableUtils.onChange(hiddenProperty, hidden -> {
            if (hidden) {
                childList.clear();
            } else {
                ListUtils.addOrSetAtIndexZero(childList, child);
            }
        });
    }

    /**
     * When the input changes, applies the mapper and set the output to the result.
     * 
     * @param <T> the type of the initial input
     * @param <R> the type of the output
     * @param input the initial observable
     * @param mapper the mapper function
     * @param output the output holder
     */
    public static <T, R> @NonNull IDisposable mapValue(final @NonNull ObservableValue<T> input,
            final @NonNull WritableValue<R> output, final @NonNull Function<T, R> mapper) {
        // The output is overwritten at once with the mapped current value of the input.
        return ObservableUtils.onChange(input, n -> output.setValue(mapper.apply(n)));
    }

    /**
     * A weak listener that invokes the consumer on every change and immediately with the current value of the
     * observable (the old value being null then).
     * 
     * @param input the initial observable
     * @param consumer the consumer
     */
    public static <T> @NonNull IDisposable onChange(final @NonNull ObservableValue<T> input,
            final @NonNull BiConsumer<@Nullable T, T> consumer) {
        // Only a weak wrapper is registered, so the caller must keep the returned object
        // reachable; once it is collected, the consumer silently stops being called.
        return new OnChangeBiConsumer<>(input, consumer);
    }

    /**
     * A weak listener that invokes the consumer on every change and immediately with the current value of the
     * observable.
     * 
     * @param input the initial observable
     * @param consumer the consumer
     */
    public static <T> @NonNull IDisposable onChange(final @NonNull ObservableValue<T> input,
            final @NonNull Consumer<T> consumer) {
        // Drops the old value, which is null on the initial call.
        return onChange(input, (o, n) -> consumer.accept(n));
    }

    /**
     * <p>
     * Every time the focus or the selection changes, the focus is removed if the selected item is not valid.
     * The check is passed to runLater.
     * </p>
     * <p>
     * <strong>It must be disposed when it's destroyed!</strong>
     * </p>
     * 
     * @param runLater runs the check
     * @param predicate returns true if the selection is valid
     */
    @SuppressWarnings("null")
    @NonNull
    static <T> IDisposable bindSingleSelectionHiddenFocus(final @NonNull Consumer<@NonNull Runnable> runLater,
            final @NonNull SelectionModel<T> selectionModel, final @NonNull FocusModel<T> focusModel,
            final @NonNull Predicate<T> predicate) {
        // Reads the selection when the deferred check runs, not when focus changed. Passing
        // Runnable::run as runLater makes the check synchronous.
        final IDisposable focusIndexListener = ObservableUtils.onChange(focusModel.focusedIndexProperty(),
                i -> runLater.accept(() -> {
                    if (!predicate.test(selectionModel.selectedItemProperty().get())) {
                        // Index -1 clears the focus.
                        focusModel.focus(-1);
                    }
                }));
        final IDisposable selectionIndexListener = ObservableUtils.onChange(selectionModel.selectedItemProperty(),
                i -> runLater.accept(() -> {
                    // Tests the item selected when the check runs, which may be null when nothing is
                    // selected.
                    if (!predicate.test(selectionModel.selectedItemProperty().get())) {
                        focusModel.focus(-1);
                    }
                }));
        return new IDisposable() {
            @Override
            public void dispose() {
                focusIndexListener.dispose();
                selectionIndexListener.dispose();
            }
        };
    }

    private static final class OnChangeBiConsumer<T> implements IDisposable, ChangeListener<T> {
        private final @NonNull BiConsumer<@Nullable T, T> consumer;
        private final @NonNull ObservableValue<T> input;
        private final @NonNull WeakChangeListener<T> weakListener;

        public OnChangeBiConsumer(final @NonNull ObservableValue<T> input,
                final @NonNull BiConsumer<@Nullable T, T> consumer) {
            this.input = input;
            this.consumer = consumer;
            this.weakListener = new WeakChangeListener<>(this);
            // The listener is added before the initial call, so a change the consumer makes to the
            // input is also delivered.
            input.addListener(weakListener);
            consumer.accept(null, input.getValue());
        }

        @Override
        public void changed(final ObservableValue<? extends T> observable, final T oldValue, final T newValue) {
            consumer.accept(oldValue, newValue);
        }

        @Override
        public void dispose() {
            // Removes the wrapper, since that is what was registered; removing this object would
            // match nothing.
            this.input.removeListener(weakListener);
        }
    }
}
