/*
 * Turns single A32, T32 and A64 instruction encodings into text appended to a caller's
 * StringBuilder. Branch targets are resolved to function names within a given section through the
 * functions lookup and formatted by one shared helper. A64 uses the Rosetta disassembler when it
 * could be created and falls back to icodec otherwise, while A32 and T32 always use icodec.
 * Construction fails if icodec cannot be created, and close releases the architecture objects and
 * the Rosetta instance.
 */
package com.belbelio.streamline.report.model;

import com.belbelio.debug.icodec.ct.CompilerTools;
import com.belbelio.debug.icodec.disasm.Disassembler;
import com.belbelio.debug.icodec.swig.Architecture;
import com.belbelio.debug.icodec.swig.DisasslibCallbackBase;
import com.belbelio.debug.icodec.swig.InstructionType;
import com.belbelio.rosetta.IRosettaCallback;
import com.belbelio.rosetta.RosettaDisassembler;
import com.belbelio.rosetta.RosettaManager;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.io.StdLog;
import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctions;
import com.belbelio.utils.function.Throwing;

import lombok.SneakyThrows;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Arm and Thumb/T32 disassembly front end.
 * Clients construct this wrapper and call the appropriate a32, a64 or t32 disassemble function.
 */
public class DisassemblerFrontend implements AutoCloseable
{
    /**
     * icodec callback: only instructions of type D_BORBL get a function label; every other type,
     * or a target for which getFunctionInSection finds nothing, yields an empty string.
     */
    private static class IcodecCallBack extends DisasslibCallbackBase
    {
        private final @NonNull IInstructionCounterFunctions functionsFile;
        private final long section;

        public IcodecCallBack(@NonNull IInstructionCounterFunctions functionsFile, long section)
        {
            super();
            this.functionsFile = functionsFile;
            this.section = section;
        }

        @Override
        public String callback(InstructionType type, int offset, long address, int width)
        {
            StringBuilder buffer = new StringBuilder();
            if (type == InstructionType.D_BORBL)
            {
                IFunction function = functionsFile.getFunctionInSection(section, address);
                if (function != null)
                {
                    genericFormatter(address, function, buffer);
                }
            }
            return buffer.toString();
        }

    }

    /**
     * Rosetta callback: returns the formatted label for a branch target, or null when
     * getFunctionInSection finds no function in the section.
     */
    private static class RosettaCallBack implements IRosettaCallback
    {
        private final @NonNull IInstructionCounterFunctions functionsFile;
        private final long section;

        public RosettaCallBack(@NonNull IInstructionCounterFunctions functionsFile, long section)
        {
            super();
            this.functionsFile = functionsFile;
            this.section = section;
        }

        @Override
        public String resolveBranch(long address)
        {
            IFunction function = functionsFile.getFunctionInSection(section, address);
            if (function != null)
            {
                StringBuilder buffer = new StringBuilder();
                genericFormatter(address, function, buffer);
                return buffer.toString();
            }
            return null;
        }
    }

    /**
     * An address equal to the function's start gives "name ; <address>"; any other gives
     * "<address> ; name + 0x<offset>" with the offset in upper-case hex, e.g. a function at 0x1000
     * and an address of 0x101A give the suffix "name + 0x1A".
     */
    private static void genericFormatter(long address, @NonNull IFunction function, @NonNull StringBuilder buffer)
    {
        final long functionAddress = function.getAddress();
        if (address == functionAddress)
        {
            buffer.append(function.getName());
            buffer.append(" ; "); //$NON-NLS-1$
            buffer.append(NumberUtils.formatAddress(address));
        }
        else
        {
            buffer.append(NumberUtils.formatAddress(address));
            buffer.append(" ; "); //$NON-NLS-1$
            buffer.append(function.getName());
            buffer.append(" + "); //$NON-NLS-1$
            buffer.append("0x"); //$NON-NLS-1$
            buffer.append(Long.toHexString(address - functionAddress).toUpperCase());
        }
    }

    private final @Nullable RosettaDisassembler rosettaDisasm;
    private final @NonNull Disassembler icodecDisasm;

    /**
     * icodecArch32 serves both A32 and T32; icodecArch64 is used only by the A64 fallback when
     * Rosetta is unavailable.
     */
    private final com.belbelio.debug.icodec.swig.@NonNull Architecture icodecArch32, icodecArch64;
    private final @NonNull IInstructionCounterFunctions functions;

    public DisassemblerFrontend(@NonNull IInstructionCounterFunctions functions)
    {
        super();

        this.functions = functions;

        { // prefer Rosetta for A64
            RosettaDisassembler instance;
            try
            {
                // Any Throwable from creating Rosetta is logged and leaves rosettaDisasm null, so
                // A64 requests go to icodec instead.
                instance = RosettaManager.makeDisassembler(RosettaDisassembler.ArchProfile.PROFILE_64A, 8, 0);
            }
            catch (Throwable e)
            {
                StdLog.info(CommonPlugin.getInstance(), "Rosetta disassembler could not be initialised, falling back to icodec");
                instance = null;
            }
            rosettaDisasm = instance;
        }
        try
        {
            icodecDisasm = CompilerTools.disassembler();
        }
        catch (Throwable e)
        {
            StdLog.info(CommonPlugin.getInstance(), "icodec disassembler could not be initialised, no disassembly will be available");
            // Unlike Rosetta, icodec has no fallback: the failure is logged and rethrown, so the
            // object is never built.
            throw e;
        }

        icodecArch32 = new com.belbelio.debug.icodec.swig.Architecture(com.belbelio.debug.icodec.swig.Architecture.CoreVersion.core_unsafe,
                com.belbelio.debug.icodec.swig.Architecture.VFPNEONVersion.vfpneon_unsafe);
        icodecArch64 = new com.belbelio.debug.icodec.swig.Architecture(com.belbelio.debug.icodec.swig.Architecture.CoreVersion.core_v8A_64,
                com.belbelio.debug.icodec.swig.Architecture.VFPNEONVersion.vfpneon_v8A_fp_neon);
    }

    /**
     * The section is used to resolve branch target addresses to functions.
     */
    @SneakyThrows
    public void disassembleA32(long address, int opcode, @NonNull StringBuilder buffer, long section)
    {
        // A fresh callback per call carries this call's section, and try-with-resources closes it
        // once disassembly returns; SneakyThrows lets checked exceptions from that close escape
        // without a throws clause.
        try (IcodecCallBack callback = new IcodecCallBack(functions, section))
        {
            icodecDisasm.disassembleARM(address, opcode, callback, buffer, icodecArch32);
        }
    }

    /**
     * The section is used to resolve branch target addresses to functions.
     */
    @SneakyThrows
    public void disassembleA64(long address, int opcode, @NonNull StringBuilder buffer, long section)
    {
        // The Rosetta path takes no architecture object, whereas the icodec fallback needs
        // icodecArch64.
        if (rosettaDisasm != null)
        {
            @NonNull
            RosettaCallBack callback = new RosettaCallBack(functions, section);
            rosettaDisasm.disassembleA64(address, opcode, callback, buffer);
        }
        else
        {
            try (IcodecCallBack callback = new IcodecCallBack(functions, section))
            {
                icodecDisasm.disassembleAArch64(address, opcode, callback, buffer, icodecArch64);
            }
        }
    }

    /**
     * The section is used to resolve branch target addresses to functions.
     */
    @SneakyThrows
    public void disassembleT32(long address, short opcode1, short opcode2, boolean thumbEE, @NonNull StringBuilder buffer, long section)
    {
        try (IcodecCallBack callback = new IcodecCallBack(functions, section))
        {
            // The instruction arrives as two halfwords; both, with the thumbEE flag, are passed to
            // icodec together with the 32-bit architecture.
            icodecDisasm.disassembleThumb(address, opcode1, opcode2, thumbEE, callback, buffer, icodecArch32);
        }
    }

    @Override
    public void close() throws Exception
    {
        // Closes both architecture objects and the Rosetta disassembler, which is null when its
        // creation failed.
        Throwing.closeAll(icodecArch32, icodecArch64, rosettaDisasm);
    }

}
