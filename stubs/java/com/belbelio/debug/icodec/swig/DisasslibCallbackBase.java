// Stand-in for icodec's DisasslibCallbackBase (com.belbelio.debug.icodec.swig), a native Arm disassembler library
// that can't be had: the callback the Disassembler stand-in asks for the text of a branch target.
package com.belbelio.debug.icodec.swig;

/** Callback for operand text; subclasses override {@link #callback}. */
public class DisasslibCallbackBase implements AutoCloseable {
    /**
     * Returns the text that takes the place of the operand at {@code address}, or "" to keep the address. The
     * operand starts at {@code offset} in the output and is {@code width} characters long.
     */
    public String callback(InstructionType type, int offset, long address, int width) {
        return "";
    }

    @Override
    public void close() {
        // nothing native to free
    }
}
