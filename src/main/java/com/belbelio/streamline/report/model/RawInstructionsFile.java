package com.belbelio.streamline.report.model;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.report.model.Messages;
import com.belbelio.streamline.common.utility.io.CountedInputStream;
import com.belbelio.streamline.common.utility.io.IProgressTracker;
import com.belbelio.streamline.common.utility.io.LittleEndianDataInputStream;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctions;
import com.belbelio.utils.NullChecking;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * This class handles the instructions file.
 * <p>
 * It stores the instruction tagging data linking program counter addresses with source code line numbers.
 */
public class RawInstructionsFile implements IRawInstructionsFile {
    /** Entry in instructions file indicating a break */
    private static final class InstructionsFileBreakEntry implements IInstructionsFileBreakEntry {
        /** The index in the instructions file of this break entry */
        private final int index;
        /** The number of bytes in the break */
        private final long bytesInBreak;
        /** The function which precedes the break or <code>null</code> if not known */
        private final @Nullable IInstructionsFileFunctionEntry function;

        /**
         * Construct a break until the next symbol with a known address.
         *
         * @param index the index in the instructions file of this break entry
         * @param bytesInBreak the number of bytes in the break
         * @param function the function which precedes the break or <code>null</code> if not known
         */
        public InstructionsFileBreakEntry(int index, long bytesInBreak,
                @Nullable IInstructionsFileFunctionEntry function) {
            this.index = index;
            this.bytesInBreak = bytesInBreak;
            this.function = function;
        }

        @Override
        public <T, R, E extends Throwable> R accept(@NonNull IInstructionsFileEntryVisitor<T, R, E> visitor, T data)
                throws E {
            // Double dispatch selects the visitor overload for this entry kind.
            return visitor.visit(this, data);
        }

        @Override
        public long getBytesInBreak() {
            return bytesInBreak;
        }

        @Override
        public @Nullable IInstructionsFileFunctionEntry getFunction() {
            return function;
        }

        @Override
        public int getIndex() {
            return index;
        }

    }

    /** Entry in instructions file indicating a function */
    private static final class InstructionsFileFunctionEntry implements IInstructionsFileFunctionEntry {
        /** The index in the instructions file of this function entry */
        private final int index;
        /** The function entry in the images file */
        private final @NonNull IFunction function;

        /**
         * Construct a function.
         *
         * @param index the index in the instructions file of this function entry
         * @param function the function entry in the images file
         */
        public InstructionsFileFunctionEntry(int index, @NonNull IFunction function) {
            this.index = index;
            this.function = function;
        }

        @Override
        public <T, R, E extends Throwable> R accept(@NonNull IInstructionsFileEntryVisitor<T, R, E> visitor, T data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public @NonNull IFunction getFunction() {
            return function;
        }

        @Override
        public @NonNull String getFunctionAddressDescription(long address) {
            @NonNull
            StringBuilder builder = new StringBuilder();
            builder.append(function.getName());
            // The offset is shown only when the address is not the function start. For example, a
            // function at 0x8000 and an address of 0x8010 gives "name + 0x10".
            long delta = address - function.getAddress();
            if (delta != 0) {
                builder.append(" + 0x");
                builder.append(Long.toHexString(delta));
            }
            return builder.toString();
        }

        @Override
        public int getIndex() {
            return index;
        }
    }

    /** Entry in instructions file indicating an instruction */
    private static final class InstructionsFileInstructionEntry implements IInstructionsFileInstructionEntry {
        /** The function containing this entry */
        private final @NonNull IInstructionsFileFunctionEntry function;
        /** The index in the instructions file of this entry */
        private final int index;
        /** The type of this entry */
        private final @NonNull Type type;
        /** The address of this entry */
        private final long address;
        /** The opcode of this entry */
        private final int opcode;
        /**
         * The original source file of this entry or <code>null</code> if it is unknown or there is no source file
         * reference in the image
         */
        private final @Nullable ISourceFile originalSourceFile;
        /**
         * The original source line number of this entry or <code>0</code> if the line is unknown
         * <p>
         * NOTE: this property is only valid if {@link #originalSourceFile} is not <code>null</code>
         */
        private final int originalSourceLine;
        /**
         * The inline source file of this entry or <code>null</code> if it is unknown (or not inlined)
         */
        private final @Nullable ISourceFile inlineSourceFile;
        /**
         * The inline source line number of this entry or <code>0</code> if the line is unknown (or not inlined)
         * <p>
         * NOTE: this property is only valid if {@link #inlineSourceFile} is not <code>null</code>
         */
        private final int inlineSourceLine;
        /** Flag indicating whether this entry is inlined into the function which contains it or not */
        private final boolean inlined;
        /** Frontend for the disassembler */
        private final @Nullable DisassemblerFrontend disasm;

        /**
         * Construct an instruction.
         *
         * @param function the function containing this entry
         * @param index the index in the instructions file of this entry
         * @param type the type of this entry
         * @param address the address of this entry
         * @param opcode the opcode of this entry
         * @param originalSourceFile the original source file of this entry or <code>null</code> if it is unknown or
         *            there is no source file reference in the image
         * @param originalSourceLine the original source line number of this entry or <code>0</code> if the line is
         *            unknown. NOTE: this property is only valid if <code>originalSourceFile</code> is not
         *            <code>null</code>
         * @param inlineSourceFile the inline source file of this entry or <code>null</code> if it is unknown (or not
         *            inlined)
         * @param inlineSourceLine the inline source line number of this entry or <code>0</code> if the line is
         *            unknown (or not inlined). NOTE: this property is only valid if <code>inlineSourceFile</code> is
         *            not <code>null</code>
         * @param inlined flag indicating whether this entry is inlined into the function which contains it or not
         * @param disasm frontend for the disassembler used to disassemble the opcode
         */
        public InstructionsFileInstructionEntry(@NonNull IInstructionsFileFunctionEntry function, int index,
                @NonNull Type type, long address, int opcode, @Nullable ISourceFile originalSourceFile,
                int originalSourceLine, @Nullable ISourceFile inlineSourceFile, int inlineSourceLine, boolean inlined,
                @Nullable DisassemblerFrontend disasm) {
            this.function = function;
            this.index = index;
            this.type = type;
            this.address = address;
            this.opcode = opcode;
            this.originalSourceFile = originalSourceFile;
            this.originalSourceLine = originalSourceLine;
            this.inlineSourceFile = inlineSourceFile;
            this.inlineSourceLine = inlineSourceLine;
            this.inlined = inlined;
            this.disasm = disasm;
        }

        @Override
        public <T, R, E extends Throwable> R accept(@NonNull IInstructionsFileEntryVisitor<T, R, E> visitor, T data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public @Nullable ISourceLineReference createInlinedSourceReference() {
            @Nullable
            ISourceFile inlineSourceFile = this.inlineSourceFile;
            // A reference is made only when the inline file is known. Its line may still be 0 if
            // the line was unknown.
            return inlineSourceFile != null ? new SimpleSourceReference(function.getFunction(), inlineSourceFile,
                    inlineSourceLine) : null;
        }

        @Override
        public @Nullable ISourceLineReference createOriginalSourceReference() {
            @Nullable
            ISourceFile originalSourceFile = this.originalSourceFile;
            return originalSourceFile != null ? new SimpleSourceReference(function.getFunction(), originalSourceFile,
                    originalSourceLine) : null;
        }

        @Override
        public long getAddress() {
            return address;
        }

        @Override
        public @NonNull String getDisassembly() {
            @NonNull
            StringBuilder buffer = new StringBuilder();
            try {
                @Nullable DisassemblerFrontend disasm = this.disasm;
                // The static flag is checked on each call, so a failure in any entry stops
                // disassembly for every entry and instance.
                if (disasm != null && !UNABLE_TO_DISASSEMBLE) {
                    try {
                        switch (type) {
                        case A32:
                            disasm.disassembleA32(address, opcode, buffer, function.getFunction().getSection());
                            break;
                        case A64:
                            disasm.disassembleA64(address, opcode, buffer, function.getFunction().getSection());
                            break;
                        case T32_16BIT:
                        case T32_32BIT:
                            boolean thumb16 = type == Type.T32_16BIT;
                            // For Thumb, the low halfword is passed first and the high halfword
                            // second. For example, opcode 0xF8D01234 gives op1 0x1234 and op2
                            // 0xF8D0. The short cast turns halfwords of 0x8000 and above into
                            // negative values.
                            short op1 = (short) (opcode & 0xFFFF);
                            // A 16-bit Thumb opcode has no second halfword, so 0 is passed.
                            short op2 = (short) (thumb16 ? 0 : ((opcode >> 16) & 0xFFFF));
                            disasm.disassembleT32(address, op1, op2, false, buffer, function.getFunction().getSection());
                            break;
                        default:
                            break;
                        }
                    }
                    catch (Throwable t) {
                        // Any failure disables the disassembler globally. The rethrow lets the
                        // outer handler log it once.
                        UNABLE_TO_DISASSEMBLE = true;
                        throw t;
                    }
                }
            }
            catch (Throwable t) {
                // Errors are logged, not propagated, so callers get whatever text was written
                // before the failure, possibly an empty string.
                CommonPlugin.error(t);
            }
            return buffer.toString();
        }

        @Override
        public @NonNull IInstructionsFileFunctionEntry getFunction() {
            return function;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public int getOpcode() {
            return opcode;
        }

        @Override
        public @NonNull Type getType() {
            return type;
        }

        @Override
        public boolean isInlined() {
            return inlined;
        }

        @Override
        public int getInlineLine() {
            return inlineSourceLine;
        }

        @Override
        public @Nullable ISourceFile getInlineSourceFile() {
            return inlineSourceFile;
        }

        @Override
        public int getOriginalLine() {
            return originalSourceLine;
        }

        @Override
        public @Nullable ISourceFile getOriginalSourceFile() {
            return originalSourceFile;
        }
    }

    /**
     * Gets the static file that encapsulates the data in this opcode dump
     *
     * @param reportDir the report directory which contains the raw data
     * @return the relevant file in the report directory
     */
    private static @NonNull File getStaticFile(@Nullable File reportDir) {
        // A null reportDir makes this path relative to the working directory, because File(File,
        // String) with a null parent behaves like File(String).
        return new File(reportDir, STATIC_FILENAME);
    }

    /** <code>true</code> if the disassembler cannot be used, or <code>false</code> if it may be used */
    protected static boolean UNABLE_TO_DISASSEMBLE = false;
    /** The addresses */
    private final long @NonNull [] mAddresses;
    /** The opcodes */
    private final int @NonNull [] mOpcodes;
    /** The original file indexes in the format 0xttssssss where tt is the type and ssssss is the file index */
    private final int @NonNull [] mOriginalFiles;
    /** The original line numbers, with the line number in the low 24 bits */
    private final int @NonNull [] mOriginalLines;
    /** The inline file indexes in the format 0xttssssss where tt is the type and ssssss is the file index */
    private final int @NonNull [] mInlineFiles;
    /** The inline line numbers, with the line number in the low 24 bits */
    private final int @NonNull [] mInlineLines;
    /** The number of items in the arrays */
    private final int mCount;
    /** The index of the function at or before each entry */
    private final int @NonNull [] mFunctionIndexes;

    /** Disassembler for the instruction set */
    private @Nullable DisassemblerFrontend mDisasm;

    /** The images containing the instructions */
    private final @NonNull IImagesAndSourcesLocator imagesFile;
    /** The counter functions used by the images file */
    private final @NonNull IInstructionCounterFunctions functions;
    /** The static file containing the icounters information */
    private final @NonNull File mStaticFile;
    /** The cached flag whether these instructions have 64-bit addresses */
    private final boolean mHas64BitAddresses;

    /**
     * Create an instruction file from a report directory and the associated images and counter functions files.
     *
     * @param reportDirectory the report directory containing the instructions file
     * @param imagesFile the images file that contains the instructions
     * @param functions the counter functions file that contains the instructions
     * @param tracker tracks progress while the file is loaded
     * @throws IOException if some error occurs during loading the file
     * @throws InterruptedException if the user cancelled opening the file
     */
    public RawInstructionsFile(@NonNull File reportDirectory, @NonNull IImagesAndSourcesLocator imagesFile,
            @NonNull IInstructionCounterFunctions functions, @NonNull IProgressTracker tracker)
            throws IOException, InterruptedException {
        tracker.setSubTaskTitle(Messages.INSTRUCTIONS);

        this.imagesFile = imagesFile;
        this.functions = functions;

        // The flag is static and shared by all instances. After one construction or disassembly
        // fails, later instances leave mDisasm null and never retry.
        if (!UNABLE_TO_DISASSEMBLE) {
            // Try to initialize the disassembler
            @Nullable
            DisassemblerFrontend disasm = null;
            try {
                disasm = new DisassemblerFrontend(functions);
            }
            catch (Throwable t) {
                // Failed to initialize, so don't retry
                UNABLE_TO_DISASSEMBLE = true;
            }
            mDisasm = disasm;
        }

        // Get the static file...
        mStaticFile = getStaticFile(reportDirectory);
        // Calculate the number of instruction entries...
        // 8-byte address + 4-byte opcode + 4-byte file + 4-byte line + 4-byte inline file + 4-byte inline line
        // = 28 bytes per entry
        mCount = (int) (mStaticFile.length() / 28);
        // Initialise arrays to contain modelled records
        mAddresses = new long[mCount];
        mOpcodes = new int[mCount];
        mOriginalFiles = new int[mCount];
        mOriginalLines = new int[mCount];
        mInlineFiles = new int[mCount];
        mInlineLines = new int[mCount];
        mFunctionIndexes = new int[mCount];
        // File.length() is 0 for a missing file, and any file shorter than 28 bytes also gives no
        // entries. Trailing bytes short of a full record are ignored: a 60-byte file gives 2
        // entries and skips 4 bytes.
        if (mCount <= 0) {
            // No elements
            mHas64BitAddresses = false;
        }
        else {
            // Open the file for reading...
            long mask = 0;
            int lastFunctionIndex = -1;
            // The counted stream is the progress provider, so the tracker reports bytes consumed
            // from the file.
            try (CountedInputStream countStaticIn = new CountedInputStream(mStaticFile)) {
                tracker.setProgressProvider(countStaticIn);
                try (LittleEndianDataInputStream staticIn = new LittleEndianDataInputStream(countStaticIn)) {
                    for (int i = 0; i < mCount; i++) {
                        // Read in the entry
                        mAddresses[i] = staticIn.readLELong();
                        mask |= mAddresses[i];
                        mOpcodes[i] = staticIn.readLEInt();
                        mOriginalFiles[i] = staticIn.readLEInt();
                        mOriginalLines[i] = staticIn.readLEInt();
                        mInlineFiles[i] = staticIn.readLEInt();
                        mInlineLines[i] = staticIn.readLEInt();
                        // Is this line a function?
                        if ((mOriginalFiles[i] & 0x1000000) != 0) {
                            // The function flag is bit 0x1000000 of the file word. Every following
                            // row inherits this index until the next function row.
                            lastFunctionIndex = i;
                        }
                        // Rows before the first function row record -1, which callers read as "no
                        // enclosing function".
                        mFunctionIndexes[i] = lastFunctionIndex;
                        // Should we update progress?
                        if (i % 50000 == 0) {
                            // This updates at i = 0 and then every 50000 entries, so even a small
                            // file reports progress once.
                            tracker.update();
                        }
                    }
                }
            }

            // The OR of every address has a bit set above 32 only if at least one entry needs 64
            // bits. For example, 0x1_0000_0000 sets bit 32 and makes this true. The OR includes
            // function and break rows, whose address column holds other values.
            mHas64BitAddresses = (mask & 0xFFFFFFFF00000000l) != 0;
        }
    }

    @Override
    public int findFirstFunctionIndexAtOrBefore(int index) {
        // A negative index is rejected even when the file is empty. Any other index on an empty
        // file returns -1 rather than throwing.
        if (index < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (mCount == 0) {
            return -1;
        }
        if (index >= mCount) {
            throw new IndexOutOfBoundsException();
        }
        // If this is a symbol then return the index otherwise locate the previous symbol
        return mFunctionIndexes[index];
    }

    @Override
    public int findFirstInstructionIndexOnOrAfter(int index) {
        // If index is itself an instruction, it is returned unchanged. -1 means no instruction
        // exists from index to the end.
        int i = index;
        while ((i < mCount) && !isInstruction(i)) {
            i++;
        }
        return i >= mCount ? -1 : i;
    }

    @Override
    public void forEachInstructionGetSourceInfo(@NonNull IInstructionSourceLineInfoConsumer consumer) {
        int lastOriginalSourceFileIndex = -1;
        @Nullable
        ISourceFile lastOriginalSourceFile = null;
        int lastInlineSourceFileIndex = -1;
        @Nullable
        ISourceFile lastInlineSourceFile = null;

        for (int i = 0; i < mCount; i++) {
            // Is it a instruction entry (as opposed to a function or break entry)?
            if (isInstruction(i)) {

                // Get the original source file index. The logic attempts to reduce the number of repeated lookups if it
                // is known to be the same as the previous instruction entry.
                int originalSourceFileIndex = getOriginalSourceFileIndex(i);
                // The cached index starts at -1, which a 24-bit masked index can never equal, so
                // the first instruction always does a lookup. Later lookups happen only when the
                // file index changes between consecutive instructions.
                if (originalSourceFileIndex != lastOriginalSourceFileIndex) {
                    // Get source file details for original line number...
                    lastOriginalSourceFileIndex = originalSourceFileIndex;
                    lastOriginalSourceFile = imagesFile.getFiles().get(lastOriginalSourceFileIndex);
                }
                @Nullable
                ISourceFile originalSourceFile = lastOriginalSourceFile;
                // The line is reported only when the file resolves, otherwise 0.
                int originalSourceLine = originalSourceFile != null ? getOriginalLine(i) : 0;

                @Nullable
                ISourceFile inlineSourceFile = null;
                int inlineSourceLine = 0;
                // Inline file and line are read only when the inline flag (0x20000000) is set.
                // Otherwise the consumer receives null and 0.
                if (isInlined(i)) {
                    int inlineSourceFileIndex = getInlineSourceFileIndex(i);
                    if (inlineSourceFileIndex != lastInlineSourceFileIndex) {
                        // Get source file details for inline line number...
                        lastInlineSourceFileIndex = inlineSourceFileIndex;
                        lastInlineSourceFile = imagesFile.getFiles().get(lastInlineSourceFileIndex);
                    }
                    inlineSourceFile = lastInlineSourceFile;
                    inlineSourceLine = inlineSourceFile != null ? getInlineLine(i) : 0;
                }

                // Deliver the information to the consumer
                consumer.accept(i, mFunctionIndexes[i], originalSourceFile, originalSourceLine, inlineSourceFile,
                        inlineSourceLine);
            }
        }
    }

    @Override
    public long getAddressForIndex(int index) {
        // Special case the first entry
        if (index < 0 || index >= mCount) {
            // An index of 0 on an empty file returns 0 instead of throwing, so callers can ask for
            // the first address without checking the count.
            if (index == 0) {
                return 0;
            }
            else {
                throw new IndexOutOfBoundsException();
            }
        }

        // If we have a function, get the first address instead
        int i = index;
        // A function row's address column holds a counter function index, not an address. The
        // address of the next row is used instead.
        if (isFunction(i)) {
            i += 1;
            if (i >= mCount) {
                // No entry follows the function
                return 0;
            }
        }

        // Check it is an instruction...
        if (!isInstruction(i)) {
            // This covers a function followed by a break, or a break asked for directly. Both
            // return 0.
            return 0;
        }

        // Get the address
        return mAddresses[i];
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public @NonNull IInstructionsFileEntry getEntry(int index) {
        // Validate the index
        if ((index < 0) || (index >= mCount)) {
            throw new IndexOutOfBoundsException();
        }
        // The function bit is tested before the break bit, so a row with both bits set is treated
        // as a function.
        if (isFunction(index)) {
            // For function rows, the address column holds the index into the counter functions. It
            // is truncated to int here.
            return new InstructionsFileFunctionEntry(index, functions.get((int) mAddresses[index]));
        }
        else if (isBreak(index)) {
            // Find the enclosing function (if any)
            int functionIndex = findFirstFunctionIndexAtOrBefore(index);
            // mFunctionIndexes only records rows with the function bit, so the recursive call
            // always yields a function entry and the cast holds.
            @Nullable
            IInstructionsFileFunctionEntry function = functionIndex >= 0
                    ? (IInstructionsFileFunctionEntry) getEntry(functionIndex)
                    : null;
            // For break rows, the address column holds the length of the break in bytes.
            return new InstructionsFileBreakEntry(index, mAddresses[index], function);
        }
        else if (isInstruction(index)) {
            // Get source file and inline data (the clients need the information many times so we pre-calculate it)...
            @Nullable
            ISourceFile originalSourceFile = getOriginalSourceFile(index);
            @Nullable
            ISourceFile inlineSourceFile = isInlined(index) ? getInlineSourceFile(index) : null;

            // Get the type...
            boolean thumb = isThumbOpcode(index);
            boolean thumb16 = isOpcode16Bit(index);
            boolean oban = isObanOpcode(index);
            int functionIndex = findFirstFunctionIndexAtOrBefore(index);
            if (functionIndex < 0) {
                // A function must always precede an instruction
                throw new AssertionError("Invalid instructions file (instruction not proceeded by function)"); //$NON-NLS-1$
            }
            @NonNull
            IInstructionsFileFunctionEntry function = (IInstructionsFileFunctionEntry) getEntry(functionIndex);
            IInstructionsFileInstructionEntry.@NonNull Type type;
            // The A64 flag (0x40000000) excludes both Thumb flags. With neither A64 nor Thumb set,
            // the row is A32.
            if (oban) {
                if (thumb || thumb16) {
                    throw new AssertionError("Invalid instructions file (invalid opcode combination)"); //$NON-NLS-1$
                }
                type = IInstructionsFileInstructionEntry.Type.A64;
            }
            else if (thumb || thumb16) {
                // The 16-bit flag (0x10000000) alone is enough to select T32 even without the
                // Thumb flag (0x4000000).
                type = thumb16 ? IInstructionsFileInstructionEntry.Type.T32_16BIT
                        : IInstructionsFileInstructionEntry.Type.T32_32BIT;
            }
            else {
                type = IInstructionsFileInstructionEntry.Type.A32;
            }
            // The original line is passed even when its file is null. It is only meaningful when
            // the file is non-null.
            boolean inl = isInlined(index);
            return new InstructionsFileInstructionEntry(function, index, type, mAddresses[index], mOpcodes[index],
                    originalSourceFile, getOriginalLine(index), inl ? inlineSourceFile : null,
                    inl ? getInlineLine(index) : 0, inl, mDisasm);
        }
        throw new AssertionError("Invalid instructions file (unknown type)"); //$NON-NLS-1$
    }

    @Override
    public int @NonNull [] getIndexesForAddress(long address) {
        TIntList list = new TIntArrayList();
        // This is a linear scan over all rows, yielding indexes in ascending order. The result is
        // an empty array when no instruction has the address.
        for (int i = 0; i < mAddresses.length; i++) {
            // Check address of only instructions (not functions or breaks)
            if (isInstruction(i) && (mAddresses[i] == address)) {
                list.add(i);
            }
        }
        return NullChecking.neverNull(list.toArray());
    }

    @Override
    public boolean has64BitAddresses() {
        return mHas64BitAddresses;
    }

    @Override
    public void close() throws Exception {
        // Only this instance's disassembler is closed. The static failure flag is left as it is.
        DisassemblerFrontend disasm = mDisasm;
        if (disasm != null) {
            disasm.close();
        }
    }

    /**
     * @param index the index
     * @return the original line
     */
    private int getOriginalLine(int index) {
        // The high byte holds flags, so only the low 24 bits are the line. For example, 0x05000123
        // gives line 291 (0x123).
        return mOriginalLines[index] & 0xFFFFFF;
    }

    /**
     * @param index the index
     * @return the original source file
     */
    private @Nullable ISourceFile getOriginalSourceFile(int index) {
        // Get the file...
        return imagesFile.getFiles().get(getOriginalSourceFileIndex(index));
    }

    /**
     * @param index the index
     * @return the original source file index
     */
    private int getOriginalSourceFileIndex(int index) {
        // The high byte holds the row flags: 0x01 function, 0x02 break, 0x04 Thumb, 0x10 16-bit,
        // 0x20 inlined, 0x40 A64. The low 24 bits are the file index.
        return mOriginalFiles[index] & 0xFFFFFF;
    }

    /**
     * @param index the index
     * @return the inline line
     */
    private int getInlineLine(int index) {
        return mInlineLines[index] & 0xFFFFFF;
    }

    /**
     * @param index the index
     * @return the inline source file
     */
    private @Nullable ISourceFile getInlineSourceFile(int index) {
        // Get the file...
        return imagesFile.getFiles().get(getInlineSourceFileIndex(index));
    }

    /**
     * @param index the index
     * @return the inline source file index
     */
    private int getInlineSourceFileIndex(int index) {
        return mInlineFiles[index] & 0xFFFFFF;
    }

    /**
     * @param index the index
     * @return <code>true</code> if the line is a break
     */
    private boolean isBreak(int index) {
        if ((mOriginalFiles[index] & 0x2000000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * @param index the index
     * @return <code>true</code> if the line is a function
     */
    private boolean isFunction(int index) {
        if ((mOriginalFiles[index] & 0x1000000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * @param index the index
     * @return <code>true</code> if the line is inlined
     */
    private boolean isInlined(int index) {
        if ((mOriginalFiles[index] & 0x20000000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * @param index the index
     * @return <code>true</code> if this is an instruction
     */
    private boolean isInstruction(int index) {
        // A row is an instruction only when neither the function bit nor the break bit is set.
        if ((mOriginalFiles[index] & 0x3000000) == 0) {
            return true;
        }
        return false;
    }

    /**
     * @param index the index
     * @return <code>true</code> if this is a 64-bit A64 opcode
     */
    private boolean isObanOpcode(int index) {
        if ((mOriginalFiles[index] & 0x40000000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * @param index the index
     * @return <code>true</code> if this is a 16-bit Thumb opcode
     */
    private boolean isOpcode16Bit(int index) {
        if ((mOriginalFiles[index] & 0x10000000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * @param index the index
     * @return <code>true</code> if this is a Thumb opcode
     */
    private boolean isThumbOpcode(int index) {
        if ((mOriginalFiles[index] & 0x4000000) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public long instructionPositionInImage(int instructionsIndex) {
        assert false;

        // Not currently used
        return 0;
    }
}
