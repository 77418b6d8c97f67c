/*
 * Pairs a core's CPU id with its name as read from the capture, in final fields set once by the
 * constructor.
 */
package com.belbelio.streamline.report.model.pe;

import org.eclipse.jdt.annotation.NonNull;

/**
 * What the capture says of one processing element (a CPU core): its CPU id and its name.
 */
public final class ProcessingElementDescriptor {
    /** The CPU id (MIDR part number) that the target reports for the core */
    public final int cpuid;
    /** The core's name, e.g. its PMU id */
    public final @NonNull String name;

    /**
     * @param cpuid the CPU id that the target reports for the core
     * @param name the core's name
     */
    public ProcessingElementDescriptor(int cpuid, @NonNull String name) {
        this.cpuid = cpuid;
        this.name = name;
    }
}
