package com.belbelio.streamline.report.model;

import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A function in a ICallstackEntry
 */
public interface IFunction extends IExtractable, ISourceLineReference, Comparable<IFunction> {
    /**
     * @param instructionConsumer consumer to execute on each instruction
     */
    public void forEachInstruction(@NonNull Consumer<IInstructionsFile.@NonNull IInstructionsFileEntry> instructionConsumer);

    /**
     * @return address in memory space
     */
    long getAddress();

    /**
     * @return index of the first instruction of this function
     */
    int getFirstInstructionIndex();

    /**
     * @return the first part of the file reference
     */
    int getFirstSourceLine();

    /**
     * @return The image file for this function
     */
    @NonNull
    ISourceFile getImageFile();

    /**
     * @return the ID of this function in the {@link ISourceFile#getFunctions()} for an {@link ISourceFile}
     */
    int getFunctionId();

    /**
     * @return index in the {@link IInstructionsFile}
     */
    int getInstructionTableIndex();

    /**
     * @return the last instruction before the function changes to another function.
     */
    int getLastInstructionIndex();

    /**
     * @return Last line in the source shown for this function
     */
    int getLastSourceLine();

    String getMangledName();

    /**
     * @return the function name in full
     */
    @NonNull
    String getName();

    /**
     * @return the section of this function
     */
    long getSection();

    /**
     * @return a cleaner shorthand version of the function name
     */
    String getShortName();

    /**
     * @return size in terms of the number of instructions this function has
     */
    public int getSize();

    /**
     * @return the stack size of this function if available or 0.
     */
    int getStackSize();

    String getUnmangledName();

    /**
     * @return true if stack size of this function is unknown.
     */
    boolean hasUnknownStack();

    /**
     * @return true if this function originates from a script.
     */
    boolean isScript();

    /**
     * @return true if this function is unknown or its name starts with a prefix typical of system or compiler
     *         generated functions
     */
    public default boolean isSystemFunction() {
        // An unknown function counts as a system function whatever its name is.
        if (isUnknown()) {
            return true;
        }
        String name = getName();
        // The prefixes are matched case-sensitively and only at the start of the name. For
        // example, "std::sort" is a system function, while "my_std::sort" is not. A known function
        // with an empty name matches none of them and returns false.
        if (name.startsWith("std::")) {
            return true;
        }
        if (name.startsWith("_")) {
            return true;
        }
        if (name.startsWith(".")) {
            return true;
        }
        if (name.startsWith("[")) {
            return true;
        }
        if (name.startsWith("{")) {
            return true;
        }
        if (name.startsWith("<")) {
            return true;
        }
        if (name.startsWith("$")) {
            return true;
        }
        return false;
    }

    /**
     * @return true if this function has no matching source file
     */
    public boolean isUnknown();

}
