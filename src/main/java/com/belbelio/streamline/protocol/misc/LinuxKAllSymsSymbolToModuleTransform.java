package com.belbelio.streamline.protocol.misc;

import com.belbelio.streamline.analysis.model.KernelSymbol;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.numbers.UnsignedLong;

import gnu.trove.map.TObjectCharMap;
import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TObjectCharHashMap;
import gnu.trove.map.hash.TObjectLongHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * This file handles the /proc/kallsyms format of information.
 */
public final class LinuxKAllSymsSymbolToModuleTransform {
    /**
     * Upper bound on how far a module whose last symbol is a text symbol is extended past that
     * symbol's address.
     */
    static final long TYPICAL_MAX_FUNCTION_SIZE = 16 * 1024;

    public final static class ModuleInfo {
        public final long address, length;
        public final @NonNull String name;

        public ModuleInfo(@NonNull String name, long address, long length) {
            this.name = name;
            this.address = address;
            this.length = length;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ModuleInfo) {
                ModuleInfo that = (ModuleInfo)obj;
                if (!name.contentEquals(that.name) || address != that.address || length != that.length) {
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return (NullChecking.hashNullable(name) * 31 + Long.hashCode(address)) * 31 + Long.hashCode(length);
        }

        @Override
        public String toString() {
            return String.format("ModuleInfo [name=%s, address=0x%016x, length=0x%08x]", name, address, length);
        }
    }

    /**
     * Derives one address range per module from its symbols; the returned list is sorted by
     * unsigned address, then name, then length.
     */
    public static @NonNull List<@NonNull ModuleInfo> map(@NonNull List<@NonNull KernelSymbol> kernelSymbols) throws IOException {
        /*
         * In this map we record the start of each module: [name, address]
         */
        final @NonNull TObjectLongMap<String> moduleStart = new TObjectLongHashMap<>(10, 0.5f, -1l);
        /*
         * Track the end of each module, as well as the type of the symbol at that address.
         */
        final @NonNull TObjectLongMap<String> moduleEnd = new TObjectLongHashMap<>(10, 0.5f, 0);
        final @NonNull TObjectCharMap<String> moduleEndType = new TObjectCharHashMap<>();

        kernelSymbols.forEach(ks -> {
            long startAddress = ks.address;
            @NonNull String moduleName = ks.module;
            char symbolType = ks.type;
            // Absolute symbols are skipped, so they never affect a module's start, end or end
            // type.
            if (symbolType == 'a' || symbolType == 'A') {
                return;
            }
            // A module not yet seen reads as 0 here, so any nonzero address replaces it as the
            // end.
            long previousEnd = moduleEnd.get(moduleName);
            // The no-entry value -1 is the largest unsigned address, so the first symbol of a
            // module always becomes its start.
            moduleStart.put(moduleName, UnsignedLong.min(startAddress, moduleStart.get(moduleName)));

            /*
             * The highest symbol address seen so far is taken as the module end.
             */
            if (Long.compareUnsigned(startAddress, previousEnd) > 0) {
                moduleEnd.put(moduleName, startAddress);
                moduleEndType.put(moduleName, symbolType);
            }
        });

        @NonNull List<@NonNull ModuleInfo> result = new ArrayList<>();
        for (String module : moduleStart.keySet()) {
            assert module != null;

            long start = moduleStart.get(module);
            long end = moduleEnd.get(module);
            char endSymbolType = moduleEndType.get(module);

            long endToUse;

            /*
             * If the last symbol of the module is a text symbol ("T" or "t"), extend the end past it by up to
             * TYPICAL_MAX_FUNCTION_SIZE, capped at the start of the next module.
             *
             * Note the current length may be 0, so we cannot just use the start address.
             */
            if (endSymbolType == 'T' || endSymbolType == 't') {
                long nextStart = 0;
                /*
                 * Find the lowest module start above this module's start - this is used to cap the expansion limit.
                 */
                for (long possibleNextStart : moduleStart.values()) {
                    if (Long.compareUnsigned(possibleNextStart, start) > 0) {
                        if (nextStart == 0 || Long.compareUnsigned(possibleNextStart, nextStart) < 0) {
                            nextStart = possibleNextStart;
                        }
                    }
                }

                // With no higher module, nextStart stays 0 and 0 - end wraps to a large unsigned
                // value, so the full 16 KiB applies; for example end 0x1000 and next start 0x1800
                // give 0x1800.
                endToUse = end + UnsignedLong.min(nextStart - end, TYPICAL_MAX_FUNCTION_SIZE);
            }
            else {
                endToUse = end;
            }

            /*
             * Do not add empty modules.
             */
            long length = endToUse - start;
            // A module whose only symbol is a non-text symbol has start equal to end and is
            // dropped here.
            if (length != 0) {
                result.add(new ModuleInfo(module, start, length));
            }
        }

        // Sorting makes the output order independent of hash map iteration order.
        result.sort((a, b) -> {
            int r;

            r = UnsignedLong.compare(a.address, b.address);
            if (r != 0) {
                return r;
            }

            r = NullChecking.compareToNullable(a.name, b.name, true);
            if (r != 0) {
                return r;
            }

            r = UnsignedLong.compare(a.length, b.length);
            if (r != 0) {
                return r;
            }

            return 0;
        });


        return result;
    }
}
