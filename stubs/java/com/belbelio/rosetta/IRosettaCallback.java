// Stand-in for Rosetta's IRosettaCallback (com.belbelio.rosetta), an A64 disassembler library that can't be had:
// the callback the RosettaDisassembler stand-in asks for the text of a branch target.
package com.belbelio.rosetta;

/** Callback for branch targets. */
public interface IRosettaCallback {
    /** Returns the text that takes the place of the branch target {@code address}, or null to keep the address. */
    String resolveBranch(long address);
}
