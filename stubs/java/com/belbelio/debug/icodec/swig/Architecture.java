// Stand-in for icodec's Architecture (com.belbelio.debug.icodec.swig), a native Arm disassembler library that can't
// be had: the instruction-set variant handed to the Disassembler stand-in. Capstone decodes every variant it
// knows, so this only names it.
package com.belbelio.debug.icodec.swig;

/** The core and FP/NEON version that a disassembly accepts. */
public class Architecture implements AutoCloseable {
    /** Core versions: any (32-bit), or Armv8-A 64-bit. */
    public enum CoreVersion {
        core_unsafe, core_v8A_64
    }

    /** FP/NEON versions: any, or Armv8-A FP with NEON. */
    public enum VFPNEONVersion {
        vfpneon_unsafe, vfpneon_v8A_fp_neon
    }

    public Architecture(CoreVersion core, VFPNEONVersion vfpNeon) {
    }

    @Override
    public void close() {
        // nothing native to free
    }
}
