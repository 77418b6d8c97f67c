package com.belbelio.streamline.report.model;

import com.belbelio.streamline.report.model.uids.IUniqueThreadID;

import java.util.BitSet;
import java.util.Collection;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Immutable description of one function in an instructions file. Its instruction range excludes
 * firstInstructionIndex and includes lastInstructionIndex.
 */
public final class FunctionImpl implements IFunction
{
    private final int id;
    private final int functionIndex;
    private final boolean script;
    private final @Nullable String shortName;
    private final @NonNull String name;
    private final @Nullable String unmangledName;
    private final int size;
    private final int firstInstructionIndex;
    private final int lastInstructionIndex;
    private final int line, column;
    private final int firstSourceLine;
    private final int lastSourceLine;
    private final @NonNull ISourceFile sourceFile;
    private final int stack;
    private final boolean unknown;
    private final long section;
    private final @NonNull ISourceFile imageFile;
    private final long address;
    private final @NonNull IInstructionsFile instructionsFile;

    /**
     * @param instructionsFile
     *            the instructions file this function originates from
     * @param id
     *            the id of this function
     * @param functionIndex
     *            the index of this function within the instruction table
     * @param script
     *            true if this is a script
     * @param unknown
     *            true if the function name is a placeholder.
     * @param name
     *            mangled name of the function
     * @param shortName
     *            readable name
     * @param unmangledName
     *            unmangled name of the function
     * @param size
     *            byte size of the function
     * @param firstInstructionIndex
     *            first instruction index associated with this function
     * @param lastInstructionIndex
     *            last instruction index associated with this function
     * @param firstSourceLine
     *            first line in the sourcecode that this function spans.
     * @param lastSourceLine
     *            last line in the sourcecode that this function spans.
     * @param line
     *            the file location of this function as specified by line marks
     * @param column
     *            the file location of this function as specified by column marks
     * @param stack
     *            number of bytes of stack usage estimation (negative for unknown)
     * @param sourceFile
     *            the file associated with this function.
     * @param section
     *            the section identifier of the section associated with this function
     * @param imageFile
     *            the image file originating this function
     * @param address
     *            the logical address of this function
     */
    public FunctionImpl(@NonNull IInstructionsFile instructionsFile, int id, int functionIndex, boolean script, boolean unknown, @NonNull String name, @Nullable String shortName,
            @Nullable String unmangledName, int size, int firstInstructionIndex, int lastInstructionIndex, int firstSourceLine, int lastSourceLine, int line, int column, int stack,
            @NonNull ISourceFile sourceFile, long section, @NonNull ISourceFile imageFile, long address)
    {
        super();
        this.instructionsFile = instructionsFile;
        this.id = id;
        this.functionIndex = functionIndex;
        this.script = script;
        this.unknown = unknown;
        this.name = name;
        this.shortName = shortName;
        this.unmangledName = unmangledName;
        this.size = size;
        this.firstInstructionIndex = firstInstructionIndex;
        this.lastInstructionIndex = lastInstructionIndex;
        this.firstSourceLine = firstSourceLine;
        this.lastSourceLine = lastSourceLine;
        this.line = line;
        this.column = column;
        this.stack = stack;
        this.sourceFile = sourceFile;
        this.section = section;
        this.imageFile = imageFile;
        this.address = address;
    }

    @Override
    public int compareTo(IFunction o)
    {
        // Orders by display name, then by source file. Two functions with the same name and file
        // compare as equal even if their addresses differ.
        int ret = FunctionNameComparator.COMPARATOR.compare(getName(), o.getName());
        if (ret == 0)
        {
            ret = sourceFile.compareTo(o.getSourceFile());
        }
        return ret;
    }

    @Override
    public void extractBasicSourceReferences(Collection<IBasicSourceReference> collector)
    {
        // The function is its own source reference.
        collector.add(this);
    }

    /**
     * A function has no call chain links, so nothing is added.
     */
    @Override
    public void extractCallChainLinks(Collection<ICallPath> collector)
    {

    }

    @Override
    public void extractDisassemblyLines(BitSet collector)
    {
        // The upper bound is exclusive, so first 4 and last 7 set bits 5, 6 and 7. Equal indexes
        // set nothing, and BitSet throws if first is greater than last.
        collector.set(firstInstructionIndex + 1, lastInstructionIndex + 1);
    }

    @Override
    public void extractFunctions(Collection<IFunction> collector)
    {
        collector.add(this);
    }

    @Override
    public void extractSourceFiles(Collection<ISourceFile> collector)
    {
        collector.add(sourceFile);
    }

    @Override
    public void extractSourceLineReferences(Collection<ISourceLineReference> collector)
    {
        collector.add(this);
    }

    @Override
    public void extractUniqueThreadIds(Collection<IUniqueThreadID> collector)
    {
    }

    @Override
    public void forEachInstruction(@NonNull Consumer<IInstructionsFile.@NonNull IInstructionsFileEntry> consumer)
    {
        // Same range as extractDisassemblyLines; runs no times when last is not greater than
        // first.
        for (int i = firstInstructionIndex + 1; i <= lastInstructionIndex; i++)
            consumer.accept(instructionsFile.getEntry(i));
    }

    @Override
    public long getAddress()
    {
        return address;
    }

    @Override
    public @NonNull IFunction getAssociatedFunction()
    {
        return this;
    }

    @Override
    public int getFirstInstructionIndex()
    {
        return firstInstructionIndex;
    }

    @Override
    public int getFirstSourceLine()
    {
        return firstSourceLine;
    }

    @Override
    public @NonNull ISourceFile getImageFile()
    {
        return imageFile;
    }

    @Override
    public int getFunctionId()
    {
        return id;
    }

    @Override
    public int getInstructionTableIndex()
    {
        return functionIndex;
    }

    @Override
    public int getLastInstructionIndex()
    {
        return lastInstructionIndex;
    }

    @Override
    public int getLastSourceLine()
    {
        return lastSourceLine;
    }

    @Override
    public String getMangledName()
    {
        return name;
    }

    @Override
    public @NonNull String getName()
    {
        // Falls back from short name to unmangled name to the mangled name, so the result is never
        // null.
        if (shortName != null)
        {
            return shortName;
        }
        if (unmangledName != null)
        {
            return unmangledName;
        }
        return name;
    }

    @Override
    public long getSection()
    {
        return section;
    }

    @Override
    public String getShortName()
    {
        return shortName;
    }

    @Override
    public int getSize()
    {
        return size;
    }

    @Override
    public ISourceFile getSourceFile()
    {
        return sourceFile;
    }

    @Override
    public int getStackSize()
    {
        return stack;
    }

    @Override
    public int getStartColumn()
    {
        return column;
    }

    @Override
    public int getStartLine()
    {
        return line;
    }

    @Override
    public String getUnmangledName()
    {
        return unmangledName;
    }

    @Override
    public boolean hasUnknownStack()
    {
        // A function marked unknown always reports an unknown stack; otherwise a negative stack
        // estimate does.
        return unknown || stack < 0;
    }

    @Override
    public boolean isScript()
    {
        return script;
    }

    @Override
    public boolean isUnknown()
    {
        // The placeholder prefix is checked on the mangled name only, not on the short or
        // unmangled name.
        return unknown || name.startsWith("<unknown code in "); //$NON-NLS-1$
    }

    @Override
    public String toString()
    {
        // Shows the same name that compareTo sorts by.
        return getName();
    }
}
