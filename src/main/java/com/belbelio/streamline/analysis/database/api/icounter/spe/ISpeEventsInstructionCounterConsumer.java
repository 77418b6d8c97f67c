/*
 * Declares the sink for an SPE sample's operation type and events at one instruction.
 */
package com.belbelio.streamline.analysis.database.api.icounter.spe;

import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.xml.spe.SpeOperationTypeClass;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Takes the operation type and events of an SPE sample at an instruction.
 */
public interface ISpeEventsInstructionCounterConsumer {
    /**
     * opTypeClass is null when no class is known, which the database writer stores as -1;
     * opTypeSubclass and events are stored as given.
     */
    void consume(long timestamp, @NonNull ProcessingElementReference pe, @NonNull IUniqueThread thread,
            @Nullable IExecutablePath path, long offset, @Nullable SpeOperationTypeClass opTypeClass,
            byte opTypeSubclass, long events) throws IOException;
}
