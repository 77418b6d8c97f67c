/*
 * Declares the sink for one counter's activity series. Switches put an activity, and maybe a
 * thread, on a processing element; stops end an activity there; frees mark a thread as gone.
 */
package com.belbelio.streamline.analysis.database.api.activity;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Writes the activity series of one counter: which activity runs on each processing element.
 */
public interface IAnalysisActivityWriter {
    void consumeActivityStop(@NonNull ProcessingElementReference pe, long timestamp, int activity) throws IOException;

    /**
     * thread is null when the activity is not tied to a thread; reason is passed through as given.
     */
    void consumeActivitySwitch(@NonNull ProcessingElementReference pe, @Nullable IUniqueThread thread, long timestamp,
            int activity, int reason) throws IOException;

    void consumeActivityFree(@NonNull IUniqueThread thread, long timestamp) throws IOException;
}
