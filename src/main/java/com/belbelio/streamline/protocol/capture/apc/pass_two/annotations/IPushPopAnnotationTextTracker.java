/*
 * A push opens a nested annotation for a thread and title, and a pop closes the innermost one. The
 * caller passes the writer on each call.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two.annotations;

import com.belbelio.streamline.analysis.database.api.annotations.IAnalysisAnnotationsWriter;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Places nested (push/pop) annotations on channels of their thread and title by depth.
 */
public interface IPushPopAnnotationTextTracker {
    /**
     * Takes no id or text: which annotation closes follows from the thread, the title and the
     * nesting.
     */
    void annotationTextPop(@NonNull IAnalysisAnnotationsWriter writer, long timestamp,
            @NonNull IUniqueThread uniqueThread, @NonNull String title) throws IOException;

    /**
     * Colour and text are given only here, when the annotation is opened.
     */
    void annotationTextPush(@NonNull IAnalysisAnnotationsWriter writer, long timestamp,
            @NonNull IUniqueThread uniqueThread, @NonNull String title, @NonNull AnnotationColour colour,
            @NonNull String text) throws IOException;
}
