package com.belbelio.streamline.common.xml.counters;

import org.eclipse.jdt.annotation.NonNull;

/** An event that a target offers for capture. */
public interface IAvailableEvent {
    /** The event's description */
    @NonNull
    String getDescription();

    /** "title: name", with the event number in hex when there is one */
    @NonNull
    String getTitleNameEvent();
}
