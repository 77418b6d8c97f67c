/*
 * Extends the instruction table with index searches, address lookups and a bulk walk of source
 * locations. It is also AutoCloseable, so whoever holds it must close it. Function rows and
 * instruction rows share one index space. The searches use this to move between a function row and
 * the instruction rows that follow it.
 */
package com.belbelio.streamline.report.model;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The instructions table as the report directory holds it: 28-byte rows (see {@link RawInstructionsFile}).
 */
public interface IRawInstructionsFile extends IInstructionsFile, AutoCloseable {
    /** The table's file, relative to the report directory */
    String STATIC_FILENAME = "icounter/instructions.bin";

    /**
     * Receives the source locations of one instruction row.
     */
    @FunctionalInterface
    interface IInstructionSourceLineInfoConsumer {
        /**
         * @param functionIndex the row index of the function row that holds the instruction
         */
        void accept(int instructionIndex, int functionIndex, @Nullable ISourceFile originalSourceFile,
                int originalLine, @Nullable ISourceFile inlineSourceFile, int inlineLine);
    }

    /** @return the row index of the function row at or before {@code index}, or -1 */
    int findFirstFunctionIndexAtOrBefore(int index);

    /** @return the first instruction row at or after {@code index}, or -1 */
    int findFirstInstructionIndexOnOrAfter(int index);

    /** Gives the source locations of every instruction row, in row order. */
    void forEachInstructionGetSourceInfo(@NonNull IInstructionSourceLineInfoConsumer consumer);

    /** @return the address of the instruction at {@code index}, or of the one after a function row */
    long getAddressForIndex(int index);

    /** @return the instruction rows with this address */
    int @NonNull [] getIndexesForAddress(long address);

    boolean has64BitAddresses();

    /**
     * Takes an instruction row index, like the other index methods.
     */
    long instructionPositionInImage(int instructionsIndex);
}
