/*
 * Keys an atrace counter series named by the application and kept per thread, and builds the
 * absolute counter record that describes it; equality, hashing and text come from the named-key
 * base.
 */
package com.belbelio.streamline.analysis.model;

import com.belbelio.streamline.common.model.counters.CounterClass;
import com.belbelio.streamline.common.model.counters.CounterRecord;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The series of an atrace counter, named by the application; its values are kept per thread.
 */
public final class AtraceCounterSeriesKey extends NamedCounterSeriesKey {
    public static final @NonNull String TITLE = "Atrace";

    public AtraceCounterSeriesKey(@NonNull String name) {
        super(TITLE, name);
    }

    /**
     * @return an absolute counter of that name under the title {@link #TITLE}
     */
    public @NonNull CounterRecord getCounterRecord() {
        // The name "fps" gives "atrace_fps" and the description "Atrace counter fps"; every call
        // builds a new record.
        CounterRecord record = new CounterRecord("atrace_" + name, TITLE, name, "Atrace counter " + name, null);
        record.setCounterClass(CounterClass.ABSOLUTE);
        return record;
    }

    @Override
    public boolean isThreadCounter() {
        return true;
    }
}
