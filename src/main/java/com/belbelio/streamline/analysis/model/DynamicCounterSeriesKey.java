/*
 * Keys a counter series by title and name, using the named-key base's defaults; it equals only
 * keys of this same class.
 */
package com.belbelio.streamline.analysis.model;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The series of a counter that the capture defines while it runs, named by its title and name.
 */
public final class DynamicCounterSeriesKey extends NamedCounterSeriesKey {
    public DynamicCounterSeriesKey(@NonNull String title, @NonNull String name) {
        super(title, name);
    }
}
