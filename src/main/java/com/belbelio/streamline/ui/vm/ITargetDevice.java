/*
 * Minimal device view shared by the device models: a description, an address and a tooltip, all
 * non-null.
 */
package com.belbelio.streamline.ui.vm;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A device as the device models see it.
 */
public interface ITargetDevice {
    @NonNull
    String getDescription();

    @NonNull
    String getTargetAddress();

    @NonNull
    String getTooltip();
}
