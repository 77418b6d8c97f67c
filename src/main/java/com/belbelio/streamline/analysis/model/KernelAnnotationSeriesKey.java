/*
 * Keys a kernel-annotated counter by title and name; it never equals a dynamic key with the same
 * title and name.
 */
package com.belbelio.streamline.analysis.model;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The series of a counter that the kernel annotates (a gator_counter tracepoint), named by its title and name.
 */
public final class KernelAnnotationSeriesKey extends NamedCounterSeriesKey {
    public KernelAnnotationSeriesKey(@NonNull String title, @NonNull String name) {
        super(title, name);
    }
}
