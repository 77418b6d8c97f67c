// Stand-in for icodec's CompilerTools (com.belbelio.debug.icodec.ct), a native Arm disassembler library that can't
// be had: its factory hands out the Disassembler stand-in, which does the work with Capstone.
package com.belbelio.debug.icodec.ct;

import com.belbelio.debug.icodec.disasm.Disassembler;

/** Entry to the disassembler. */
public class CompilerTools {
    /**
     * Returns a disassembler; the first call loads Capstone (Debian libcapstone4) and throws an unchecked
     * Throwable when it can't be loaded.
     */
    public static Disassembler disassembler() {
        return new Disassembler();
    }
}
