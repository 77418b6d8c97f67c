/*
 * Describes one mapped range of an executable and searches a sorted list of such ranges in binary
 * fashion. contains reports which side of a range an address lies on, which steers the search, and
 * mapAddressToOffset turns a found address into a file offset.
 */
package com.belbelio.streamline.analysis.model.threads;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A range of a thread's address space mapped from an executable file at a file offset.
 */
public final class ExecutablePathMapping {
    public final @NonNull IExecutablePath executablePath;
    public final long fileOffset;
    public final long mapAddress;
    public final long length;

    public ExecutablePathMapping(@NonNull IExecutablePath executablePath, long fileOffset, long mapAddress,
            long length) {
        this.executablePath = executablePath;
        this.fileOffset = fileOffset;
        this.mapAddress = mapAddress;
        this.length = length;
    }

    /**
     * @return a mapping of the list, ordered by address without overlaps, that holds the address,
     *         or null
     */
    public static @Nullable ExecutablePathMapping findMMapping(@NonNull List<@NonNull ExecutablePathMapping> mappings,
            long address) {
        int low = 0;
        // An empty list gives high = -1, so the loop is skipped and null is returned.
        int high = mappings.size() - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int middle = (low + high) >>> 1;
            ExecutablePathMapping mapping = mappings.get(middle);
            int contains = mapping.contains(address);
            if (contains == 0) {
                return mapping;
            } else if (contains < 0) {
                high = middle - 1;
            } else {
                low = middle + 1;
            }
        }
        return null;
    }

    /**
     * @return negative when the address is below the mapping, 0 inside, positive above it
     */
    public int contains(long address) {
        // The comparison is unsigned, so addresses with the top bit set sort above all others
        // rather than as negatives.
        if (Long.compareUnsigned(address, mapAddress) < 0) {
            return -1;
        }
        // Subtracting first avoids overflow in mapAddress + length: with mapAddress 0x1000 and
        // length 0x200, 0x11ff gives 0 and 0x1200 gives 1.
        return (Long.compareUnsigned(address - mapAddress, length) < 0) ? 0 : 1;
    }

    /**
     * @return the file offset of an address inside the mapping
     */
    public long mapAddressToOffset(long address) {
        // A mapping at 0x1000 from file offset 0x3000 turns 0x1010 into 0x3010; the result means
        // something only where contains returns 0.
        return address - mapAddress + fileOffset;
    }

    @Override
    public String toString() {
        return String.format("%s@%x+%x(%x)", executablePath, mapAddress, length, fileOffset);
    }
}
