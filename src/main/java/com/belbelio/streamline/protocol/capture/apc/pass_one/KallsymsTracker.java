/*
 * Parses kallsyms text into KernelSymbol entries in input order and hands them out as a read-only
 * view.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_one;

import com.belbelio.streamline.analysis.model.KernelSymbol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The kernel symbols of a VM, from the /proc/kallsyms text that its capture holds: lines of
 * "address type name", with "[module]" after the name of a module's symbol.
 */
public final class KallsymsTracker {
    private final @NonNull List<@NonNull KernelSymbol> symbols = new ArrayList<>();

    void add(@NonNull String kallsyms) {
        for (String line : kallsyms.split("\n")) {
            final String[] fields = line.trim().split("\\s+");
            // Blank lines and lines with fewer than three fields are skipped.
            if (fields.length < 3) {
                continue;
            }
            // A fourth field counts as a module only when bracketed, so "ffff0000 t foo [bar]"
            // gives module bar; any other line gives an empty module.
            final String module = (fields.length > 3) && fields[3].startsWith("[") && fields[3].endsWith("]")
                    ? fields[3].substring(1, fields[3].length() - 1) : "";
            // The hex address is parsed unsigned so that kernel addresses above Long.MAX_VALUE
            // still fit. Only the first character of the type field is kept.
            symbols.add(new KernelSymbol(Long.parseUnsignedLong(fields[0], 16), fields[1].charAt(0), fields[2], module));
        }
    }

    public @NonNull List<@NonNull KernelSymbol> getAllSymbols() {
        // The view is not a copy, so symbols added later show through it.
        return Collections.unmodifiableList(symbols);
    }
}
