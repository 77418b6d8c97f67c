/*
 * Lets loops and cleanup use lambdas that throw checked exceptions. The forEach overloads walk a
 * stream, an iterable, a short set or a byte-to-short map, hand each item to a throwing consumer
 * and let its exception end the loop unchanged. closeAll closes everything it is given and reports
 * only the first failure, with the others suppressed onto it. closeIfThrows and closeAlways build
 * on it to set ownership: the first closes its argument only on failure, and the second closes
 * everything tracked on a Closer whatever happens.
 */
package com.belbelio.utils.function;

import gnu.trove.iterator.TByteShortIterator;
import gnu.trove.iterator.TShortIterator;
import gnu.trove.map.TByteShortMap;
import gnu.trove.set.TShortSet;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Helpers for code that throws checked exceptions: loops taking throwing consumers, and closing.
 */
public final class Throwing {
    private Throwing() {
    }

    /** A consumer of a short that may throw {@code E}. */
    @FunctionalInterface
    public interface IThrowingShortConsumer<E extends Throwable> {
        void accept(short value) throws E;
    }

    /** A consumer of a byte and a short that may throw {@code E}. */
    @FunctionalInterface
    public interface IThrowingByteShortConsumer<E extends Throwable> {
        void accept(byte key, short value) throws E;
    }

    /**
     * Collects resources to close together; see {@link Throwing#closeAlways}.
     */
    public static final class Closer implements Closeable {
        /**
         * Resources are kept in the order they were tracked; close walks a reversed copy, so the
         * last one tracked is closed first.
         */
        private final List<@NonNull AutoCloseable> resources = new ArrayList<>();

        /** @return {@code resource}, which is closed with this closer unless null */
        public <T extends AutoCloseable> @Nullable T trackIfNotNull(@Nullable T resource) {
            if (resource != null) {
                resources.add(resource);
            }
            return resource;
        }

        /** Closes every tracked resource, the last tracked first. */
        @Override
        public void close() throws IOException {
            // The list is copied and cleared before closing, so a second close finds nothing and
            // never closes a resource twice, even if this close throws.
            final List<@NonNull AutoCloseable> reversed = new ArrayList<>(resources);
            java.util.Collections.reverse(reversed);
            resources.clear();
            closeAll(reversed);
        }
    }

    /** Passes each element of {@code stream} to {@code consumer}, stopping at the first throw. */
    public static <T, E extends Throwable> void forEach(@NonNull Stream<T> stream,
            @NonNull IThrowingConsumer<? super T, E> consumer) throws E {
        // An explicit iterator is used because a lambda given to Stream.forEach could not throw
        // the checked E.
        for (Iterator<T> it = stream.iterator(); it.hasNext();) {
            consumer.accept(it.next());
        }
    }

    /** Passes each element of {@code iterable} to {@code consumer}, stopping at the first throw. */
    public static <T, E extends Throwable> void forEach(@NonNull Iterable<T> iterable,
            @NonNull IThrowingConsumer<? super T, E> consumer) throws E {
        for (T value : iterable) {
            consumer.accept(value);
        }
    }

    /** Passes each value of {@code set} to {@code consumer}, stopping at the first throw. */
    public static <E extends Throwable> void forEach(@NonNull TShortSet set, @NonNull IThrowingShortConsumer<E> consumer)
            throws E {
        for (TShortIterator it = set.iterator(); it.hasNext();) {
            consumer.accept(it.next());
        }
    }

    /** Passes each entry of {@code map} to {@code consumer}, stopping at the first throw. */
    public static <E extends Throwable> void forEach(@NonNull TByteShortMap map,
            @NonNull IThrowingByteShortConsumer<E> consumer) throws E {
        for (TByteShortIterator it = map.iterator(); it.hasNext();) {
            // A Trove map iterator must advance onto an entry before key() and value() can read
            // it.
            it.advance();
            consumer.accept(it.key(), it.value());
        }
    }

    /**
     * Closes every non-null resource, even when one fails. The first failure is thrown, with later ones
     * added to it as suppressed; a checked failure other than an IOException is wrapped in one.
     */
    public static void closeAll(@Nullable AutoCloseable... resources) throws IOException {
        // The list goes to the Iterable overload, so both forms share one closing loop.
        closeAll(java.util.Arrays.asList(resources));
    }

    /** Closes every non-null resource in all the given groups, as {@link #closeAll(AutoCloseable...)}. */
    @SafeVarargs
    public static void closeAll(@NonNull Iterable<? extends @Nullable AutoCloseable>... resources) throws IOException {
        // failure keeps the first throwable, but every resource is still closed; for example, if A
        // and C fail and B succeeds, A's exception is thrown with C's suppressed onto it.
        Throwable failure = null;
        for (Iterable<? extends @Nullable AutoCloseable> group : resources) {
            for (AutoCloseable resource : group) {
                try {
                    if (resource != null) {
                        resource.close();
                    }
                } catch (Throwable t) {
                    if (failure == null) {
                        failure = t;
                    } else {
                        failure.addSuppressed(t);
                    }
                }
            }
        }
        // IOException, unchecked exceptions and Errors are rethrown as they are; any other checked
        // exception is wrapped, because only IOException is declared.
        if (failure instanceof IOException e) {
            throw e;
        } else if (failure instanceof RuntimeException e) {
            throw e;
        } else if (failure instanceof Error e) {
            throw e;
        } else if (failure != null) {
            throw new IOException(failure);
        }
    }

    /**
     * Applies {@code function} to {@code arg}; if it throws, {@code arg} is closed (when it can be) before
     * the throw goes on.
     */
    public static <T, R, E extends Throwable> R closeIfThrows(@NonNull IThrowingFunction<? super T, R, E> function, T arg)
            throws E {
        try {
            // On success arg stays with the result and passes to the caller, and nothing is
            // closed.
            return function.apply(arg);
        } catch (Throwable t) {
            if (arg instanceof AutoCloseable closeable) {
                try {
                    closeable.close();
                } catch (Throwable t1) {
                    // The close failure is added as suppressed, so the caller still sees why the
                    // function itself failed.
                    t.addSuppressed(t1);
                }
            }
            // t is effectively final, so Java's precise rethrow lets it leave as E or as an
            // unchecked type without wrapping.
            throw t;
        }
    }

    /**
     * Runs {@code body} with a {@link Closer}; everything it tracks is closed at the end, even when
     * {@code body} throws.
     */
    public static <R, E extends Throwable> R closeAlways(@NonNull IThrowingFunction<@NonNull Closer, R, E> body)
            throws E, IOException {
        final Closer closer = new Closer();
        final R result;
        try {
            result = body.apply(closer);
        } catch (Throwable t) {
            try {
                // The body failed, so the tracked resources are closed here and the body's
                // exception stays the primary one.
                closer.close();
            } catch (Throwable t1) {
                t.addSuppressed(t1);
            }
            throw t;
        }
        // On success the closing happens outside the try, so a failure there propagates as
        // IOException and the result is discarded.
        closer.close();
        return result;
    }
}
