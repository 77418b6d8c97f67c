// Stand-in for Rosetta's RosettaManager (com.belbelio.rosetta), an A64 disassembler library that can't be had: its
// factory hands out the RosettaDisassembler stand-in.
package com.belbelio.rosetta;

/** Entry to the A64 disassembler. */
public class RosettaManager {
    /**
     * Makes a disassembler for the profile at architecture version {@code major.minor}; Capstone decodes every
     * version it knows. Throws an unchecked Throwable when Capstone can't be loaded.
     */
    public static RosettaDisassembler makeDisassembler(RosettaDisassembler.ArchProfile profile, int major, int minor) {
        return new RosettaDisassembler();
    }
}
