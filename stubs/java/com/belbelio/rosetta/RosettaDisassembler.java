// Stand-in for Rosetta's RosettaDisassembler (com.belbelio.rosetta), an A64 disassembler library that can't be had:
// it hands each instruction to the icodec Disassembler stand-in, which decodes it with Capstone.
package com.belbelio.rosetta;

import com.belbelio.debug.icodec.ct.CompilerTools;
import com.belbelio.debug.icodec.disasm.Disassembler;
import com.belbelio.debug.icodec.swig.Architecture;
import com.belbelio.debug.icodec.swig.DisasslibCallbackBase;
import com.belbelio.debug.icodec.swig.InstructionType;

/** Disassembles A64 instructions. */
public class RosettaDisassembler implements AutoCloseable {
    /** Architecture profiles: A-profile 64-bit. */
    public enum ArchProfile {
        PROFILE_64A
    }

    private final Disassembler disassembler = CompilerTools.disassembler();
    private final Architecture architecture = new Architecture(Architecture.CoreVersion.core_v8A_64,
            Architecture.VFPNEONVersion.vfpneon_v8A_fp_neon);

    RosettaDisassembler() {
    }

    /** Appends the text of the A64 instruction {@code opcode} at {@code address} to {@code out}. */
    public void disassembleA64(long address, int opcode, IRosettaCallback callback, StringBuilder out) {
        disassembler.disassembleAArch64(address, opcode, new DisasslibCallbackBase() {
            @Override
            public String callback(InstructionType type, int offset, long target, int width) {
                String text = callback.resolveBranch(target);
                return text == null ? "" : text;
            }
        }, out, architecture);
    }

    @Override
    public void close() {
        architecture.close();
    }
}
