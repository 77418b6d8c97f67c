/*
 * Base for frames whose body begins with the cpu as a packed int; PROPERTY_CPU is shared by the
 * subclass codecs, which read and write it before any other field.
 */
package com.belbelio.streamline.protocol.gator.v22;

import com.belbelio.streamline.protocol.gator.messages.IIntProperty;
import com.belbelio.streamline.protocol.gator.messages.PackedIntProperty;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A frame whose body starts with the cpu it comes from.
 */
public abstract class AbstractFrameWithCore {
    public static final @NonNull IIntProperty PROPERTY_CPU = new PackedIntProperty("cpu");

    public final int cpu;

    protected AbstractFrameWithCore(int cpu) {
        this.cpu = cpu;
    }
}
