/*
 * Reads one option element into a name and an event delta, then lets callers turn a base event
 * code into this option's code by adding the delta.
 */
package com.belbelio.streamline.common.xml.counters;

import com.belbelio.streamline.common.utility.io.XMLParser;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * An {@code <option name="..." event_delta="..."/>} of an option set: a variant of an event whose
 * code is the event's code plus the delta.
 */
public final class Option {
    private final @NonNull String name;
    private final long eventDelta;

    public Option(@NonNull XMLParser in) throws IOException {
        name = in.getAttribute("name", "");
        // Without event_delta the delta is 0, so the option's code equals the base code.
        eventDelta = in.hasAttribute("event_delta") ? in.getLongAttribute("event_delta") : 0;
        in.skip();
    }

    public @NonNull String getName() {
        return name;
    }

    /** The code of this variant of the event with code {@code baseEvent} */
    public long calculateEventCode(long baseEvent) {
        // Example: base 0x11 with delta 0x100 gives 0x111; long addition wraps on overflow.
        return baseEvent + eventDelta;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Option o) && name.equals(o.name) && eventDelta == o.eventDelta;
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + Long.hashCode(eventDelta);
    }

    @Override
    public String toString() {
        return name;
    }
}
