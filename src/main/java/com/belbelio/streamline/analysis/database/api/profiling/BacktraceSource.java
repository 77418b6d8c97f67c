/*
 * Represents a backtrace source by its counter name alone, with equality and hashing by that name.
 * Because of this, sources from separate ebs calls with the same name match each other.
 */
package com.belbelio.streamline.analysis.database.api.profiling;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A backtrace source named by its counter; two sources are equal when their names are.
 */
public final class BacktraceSource implements IBacktraceSource {
    private final @NonNull String name;

    /**
     * Package-private, so code outside this package gets sources only from ebs or
     * PERIODIC_SAMPLES.
     */
    BacktraceSource(@NonNull String name) {
        this.name = name;
    }

    /**
     * @return the source of the samples of the event-based sampling counter of that name
     */
    public static @NonNull IBacktraceSource ebs(@NonNull String name) {
        return new BacktraceSource(name);
    }

    @Override
    public @NonNull String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Since PERIODIC_SAMPLES is a BacktraceSource with the empty name, ebs with the empty name
        // equals it.
        return (obj instanceof BacktraceSource) && ((BacktraceSource) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        // The empty name is the periodic source's, so it prints as periodic.
        return name.isEmpty() ? "periodic" : name;
    }
}
