// Stand-in for icodec's InstructionType (com.belbelio.debug.icodec.swig), a native Arm disassembler library that
// can't be had: the kind of operand the Disassembler stand-in calls back for.
package com.belbelio.debug.icodec.swig;

/** The kind of operand passed to {@link DisasslibCallbackBase#callback}. */
public enum InstructionType {
    /** The immediate target of a branch (B, BL, BLX, B.cond, CBZ/CBNZ, TBZ/TBNZ). */
    D_BORBL
}
