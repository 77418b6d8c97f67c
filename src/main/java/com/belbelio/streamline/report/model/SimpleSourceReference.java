/*
 * An immutable ISourceLineReference that holds a function, a source file and a line. Every getter
 * returns the value given to the constructor, except the column, which is always 0.
 */
package com.belbelio.streamline.report.model;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A line of a source file, in a function.
 */
public final class SimpleSourceReference implements ISourceLineReference {
    /**
     * Stored as given; the constructor neither copies nor checks them.
     */
    private final @NonNull IFunction function;
    private final @NonNull ISourceFile sourceFile;
    private final int line;

    public SimpleSourceReference(@NonNull IFunction function, @NonNull ISourceFile sourceFile, int line) {
        this.function = function;
        this.sourceFile = sourceFile;
        this.line = line;
    }

    @Override
    public @NonNull ISourceFile getSourceFile() {
        return sourceFile;
    }

    @Override
    public @NonNull IFunction getAssociatedFunction() {
        return function;
    }

    /** The column is not known: 0. */
    @Override
    public int getStartColumn() {
        return 0;
    }

    @Override
    public int getStartLine() {
        return line;
    }
}
