package com.belbelio.streamline.report.model;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Hierarchical type used to reference a location within a source file
 */
public interface ISourceLineReference extends IBasicSourceReference {
    /**
     * @return the function associated with this source line reference
     */
    @NonNull
    IFunction getAssociatedFunction();

    /**
     * @return start column number
     */
    int getStartColumn();

    /**
     * @return start line number
     */
    int getStartLine();

}
