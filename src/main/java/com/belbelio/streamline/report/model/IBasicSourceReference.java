/*
 * Declares anything that can report the source file it belongs to.
 */
package com.belbelio.streamline.report.model;

import org.eclipse.jdt.annotation.NonNull;

public interface IBasicSourceReference
{
    @NonNull ISourceFile getSourceFile();
}
