/*
 * Declares the sink for the annotations a capture carries. Every call names the emitting thread
 * and a timestamp. Channel-based calls name their channel, and the channel-naming call also names
 * its group, by AnnotationTextGroupChannelIdentifier.
 */
package com.belbelio.streamline.analysis.database.api.annotations;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Writes the annotations of a capture: markers, texts on channels, channel and group names, and
 * visual annotations.
 */
public interface IAnalysisAnnotationsWriter {
    void consumeAnnotationMarker(@NonNull IUniqueThread thread, long timestamp, int colour, @NonNull String text)
            throws IOException;

    void consumeAnnotationText(@NonNull IUniqueThread thread, long timestamp,
            @NonNull AnnotationTextGroupChannelIdentifier channel, int colour, @NonNull String text) throws IOException;

    /**
     * Names a channel and places it in a group; the group's own name comes separately through
     * consumeAnnotationNameGroup.
     */
    void consumeAnnotationNameChannel(@NonNull IUniqueThread thread, long timestamp,
            @NonNull AnnotationTextGroupChannelIdentifier channel, @NonNull AnnotationTextGroupChannelIdentifier group,
            @NonNull String name) throws IOException;

    void consumeAnnotationNameGroup(@NonNull IUniqueThread thread, long timestamp,
            @NonNull AnnotationTextGroupChannelIdentifier group, @NonNull String name) throws IOException;

    /**
     * image holds the visual's bytes as given, stored with text beside it.
     */
    void consumeAnnotationVisual(@NonNull IUniqueThread thread, long timestamp, @NonNull String text,
            byte @NonNull [] image) throws IOException;
}
