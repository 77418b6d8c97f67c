/*
 * Holds one parsed kernel symbol as immutable public fields, with a text form laid out like a
 * kallsyms line.
 */
package com.belbelio.streamline.analysis.model;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One line of /proc/kallsyms: address, type letter, name and module ("" for the kernel itself).
 */
public final class KernelSymbol {
    public final long address;
    public final char type;
    public final @NonNull String name;
    public final @NonNull String module;

    public KernelSymbol(long address, char type, @NonNull String name, @NonNull String module) {
        this.address = address;
        this.type = type;
        this.name = name;
        this.module = module;
    }

    @Override
    public String toString() {
        // The address prints as 16 zero-padded hex digits, so 0xc0008000, 'T', "start" and module
        // "core" give "00000000c0008000 T start [core]".
        return String.format("%016x %c %s [%s]", Long.valueOf(address), Character.valueOf(type), name, module);
    }
}
