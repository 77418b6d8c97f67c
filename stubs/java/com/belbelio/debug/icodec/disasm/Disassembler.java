// Stand-in for icodec's Disassembler (com.belbelio.debug.icodec.disasm), a native Arm disassembler library that
// can't be had: it decodes one A32, T32 or A64 instruction with Capstone 4 (Debian libcapstone4) through JNA, and
// asks the callback for the text of an immediate branch target.
package com.belbelio.debug.icodec.disasm;

import com.belbelio.debug.icodec.swig.Architecture;
import com.belbelio.debug.icodec.swig.DisasslibCallbackBase;
import com.belbelio.debug.icodec.swig.InstructionType;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import java.util.regex.Pattern;

/** Disassembles one instruction into text: the mnemonic, a space and the operands. */
public class Disassembler {
    /** The part of Capstone's C API used here; a handle (csh) is a size_t. */
    private interface Capstone extends Library {
        int cs_open(int arch, int mode, LongByReference handle);

        long cs_disasm(long handle, byte[] code, long codeSize, long address, long count, PointerByReference insn);

        void cs_free(Pointer insn, long count);
    }

    private static final int CS_ARCH_ARM = 0, CS_ARCH_ARM64 = 1, CS_MODE_ARM = 0, CS_MODE_THUMB = 1 << 4,
            CS_MODE_V8 = 1 << 6;
    /** Offsets of mnemonic[32] and op_str[160] in Capstone 4's struct cs_insn (after id, address, size, bytes[16]). */
    private static final int MNEMONIC = 34, OP_STR = 66;
    /** Branches whose last operand may be an immediate target: B, BL, BLX, CBZ/CBNZ, TBZ/TBNZ, conditional or .W. */
    private static final Pattern BRANCH = Pattern
            .compile("(bl?x?|cbn?z|tbn?z)(eq|ne|cs|hs|cc|lo|mi|pl|vs|vc|hi|ls|ge|lt|gt|le|al)?(\\.\\w+)?");

    private static final Capstone LIB = load();
    /** One handle per instruction set, kept for the life of the program. */
    private static final long ARM = open(CS_ARCH_ARM, CS_MODE_ARM | CS_MODE_V8),
            THUMB = open(CS_ARCH_ARM, CS_MODE_THUMB | CS_MODE_V8), ARM64 = open(CS_ARCH_ARM64, CS_MODE_ARM);

    private static Capstone load() {
        try {
            return Native.load("capstone", Capstone.class);
        } catch (UnsatisfiedLinkError e) {
            return Native.load("libcapstone.so.4", Capstone.class);
        }
    }

    private static long open(int arch, int mode) {
        LongByReference handle = new LongByReference();
        int error = LIB.cs_open(arch, mode, handle);
        if (error != 0) {
            throw new IllegalStateException("cs_open(" + arch + ", " + mode + ") failed: " + error);
        }
        return handle.getValue();
    }

    /** Appends the A32 instruction {@code opcode} at {@code address} to {@code out}. */
    public void disassembleARM(long address, int opcode, DisasslibCallbackBase callback, StringBuilder out,
            Architecture architecture) {
        disassemble(ARM, littleEndian(opcode), opcode, address, callback, out);
    }

    /** Appends the A64 instruction {@code opcode} at {@code address} to {@code out}. */
    public void disassembleAArch64(long address, int opcode, DisasslibCallbackBase callback, StringBuilder out,
            Architecture architecture) {
        disassemble(ARM64, littleEndian(opcode), opcode, address, callback, out);
    }

    /**
     * Appends the T32 instruction at {@code address} to {@code out}: a 16-bit one is {@code opcode1} with
     * {@code opcode2} 0; a 32-bit one is the halfword {@code opcode2} followed by {@code opcode1}.
     */
    public void disassembleThumb(long address, short opcode1, short opcode2, boolean thumbEE,
            DisasslibCallbackBase callback, StringBuilder out, Architecture architecture) {
        byte[] code = opcode2 == 0 ? new byte[] { (byte) opcode1, (byte) (opcode1 >> 8) }
                : new byte[] { (byte) opcode2, (byte) (opcode2 >> 8), (byte) opcode1, (byte) (opcode1 >> 8) };
        disassemble(THUMB, code, opcode2 << 16 | opcode1 & 0xFFFF, address, callback, out);
    }

    private static byte[] littleEndian(int word) {
        return new byte[] { (byte) word, (byte) (word >> 8), (byte) (word >> 16), (byte) (word >> 24) };
    }

    /**
     * Decodes {@code code}, or gives ".inst" and the opcode {@code word} where Capstone can't. Capstone handles are
     * not safe to share between threads, hence one call at a time.
     */
    private static synchronized void disassemble(long handle, byte[] code, int word, long address,
            DisasslibCallbackBase callback, StringBuilder out) {
        PointerByReference insn = new PointerByReference();
        if (LIB.cs_disasm(handle, code, code.length, address, 1, insn) == 0) {
            out.append(String.format(code.length == 2 ? ".inst 0x%04x" : ".inst 0x%08x", word));
            return;
        }
        String mnemonic = insn.getValue().getString(MNEMONIC);
        String operands = insn.getValue().getString(OP_STR);
        LIB.cs_free(insn.getValue(), 1);
        out.append(mnemonic);
        if (operands.isEmpty()) {
            return;
        }
        out.append(' ');
        int hash = operands.lastIndexOf('#');
        if (hash >= 0 && BRANCH.matcher(mnemonic).matches()) {
            // Capstone prints the target as an absolute address, "#0x1040" (or "#8" when under 10)
            String number = operands.substring(hash + 1);
            long target = number.startsWith("0x") ? Long.parseUnsignedLong(number.substring(2), 16)
                    : Long.parseLong(number);
            String text = callback.callback(InstructionType.D_BORBL, out.length() + hash, target,
                    operands.length() - hash);
            if (!text.isEmpty()) {
                operands = operands.substring(0, hash) + text;
            }
        }
        out.append(operands);
    }
}
