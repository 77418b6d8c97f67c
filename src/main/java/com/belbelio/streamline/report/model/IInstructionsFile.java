/*
 * Describes a table of rows reached by index, from 0 to getCount() - 1. Each row is a function
 * start, a gap with no instructions, or a single instruction. Code that treats the kinds
 * differently calls accept with a visitor. accept dispatches to the visit overload for the row's
 * kind and passes through a caller datum. The caller also chooses the result type and a checked
 * exception type. Instruction rows and gap rows point back to a function row.
 */
package com.belbelio.streamline.report.model;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The instructions table of a report: function, break and instruction rows, by index.
 */
public interface IInstructionsFile {

    /**
     * Visits the kinds of row.
     */
    interface IInstructionsFileEntryVisitor<T, R, E extends Throwable> {
        /**
         * With one overload per row kind, a visitor handles each kind without casts and can return
         * a value or throw an exception type it chooses.
         */
        R visit(@NonNull IInstructionsFileBreakEntry entry, T data) throws E;

        R visit(@NonNull IInstructionsFileFunctionEntry entry, T data) throws E;

        R visit(@NonNull IInstructionsFileInstructionEntry entry, T data) throws E;
    }

    /**
     * One row of the table.
     */
    interface IInstructionsFileEntry {
        /** Calls the visitor's method for this kind of row. */
        <T, R, E extends Throwable> R accept(@NonNull IInstructionsFileEntryVisitor<T, R, E> visitor, T data) throws E;

        /** @return the row's index in the table */
        int getIndex();
    }

    /**
     * A row that starts a function; the function's instructions follow it.
     */
    interface IInstructionsFileFunctionEntry extends IInstructionsFileEntry {
        /**
         * The function that this row starts.
         */
        @NonNull IFunction getFunction();

        /** @return the function's name, with the offset of {@code address} from its start when that is not 0 */
        @NonNull String getFunctionAddressDescription(long address);
    }

    /**
     * A row for a gap of bytes with no instructions.
     */
    interface IInstructionsFileBreakEntry extends IInstructionsFileEntry {
        long getBytesInBreak();

        /** @return the function before the gap, or null */
        @Nullable IInstructionsFileFunctionEntry getFunction();
    }

    /**
     * A row for one instruction.
     */
    interface IInstructionsFileInstructionEntry extends IInstructionsFileEntry {
        /** The instruction sets */
        enum Type {
            /**
             * T32_16BIT and T32_32BIT distinguish the two encoding widths of the T32 set.
             */
            A32, A64, T32_16BIT, T32_32BIT
        }

        /**
         * Each instruction carries an inlined location and an original location. Each reference
         * here has a matching line getter and file getter below, and either reference may be null.
         */
        @Nullable ISourceLineReference createInlinedSourceReference();

        @Nullable ISourceLineReference createOriginalSourceReference();

        long getAddress();

        @NonNull String getDisassembly();

        /**
         * Never null, unlike the function of a gap row.
         */
        @NonNull IInstructionsFileFunctionEntry getFunction();

        int getOpcode();

        @NonNull Type getType();

        boolean isInlined();

        int getInlineLine();

        @Nullable ISourceFile getInlineSourceFile();

        int getOriginalLine();

        @Nullable ISourceFile getOriginalSourceFile();
    }

    /** @return the number of rows */
    int getCount();

    /** @return the row at {@code index} */
    @NonNull IInstructionsFileEntry getEntry(int index);
}
