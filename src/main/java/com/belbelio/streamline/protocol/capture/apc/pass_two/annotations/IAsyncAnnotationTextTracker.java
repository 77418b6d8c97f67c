/*
 * Two calls drive it: annotationTextAsync begins annotation id for a thread and title, and
 * annotationTextAsyncEnd ends it. The writer is passed in on each call.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two.annotations;

import com.belbelio.streamline.analysis.database.api.annotations.IAnalysisAnnotationsWriter;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Places async annotations (begun and ended by id) on channels of their thread and title.
 */
public interface IAsyncAnnotationTextTracker {
    /**
     * Text and colour are given only at the start; the end call identifies the annotation by
     * thread, title and id alone.
     */
    void annotationTextAsync(@NonNull IAnalysisAnnotationsWriter writer, long timestamp,
            @NonNull IUniqueThread uniqueThread, @NonNull String title, int id, @NonNull AnnotationColour colour,
            @NonNull String text) throws IOException;

    void annotationTextAsyncEnd(@NonNull IAnalysisAnnotationsWriter writer, long timestamp,
            @NonNull IUniqueThread uniqueThread, @NonNull String title, int id) throws IOException;
}
