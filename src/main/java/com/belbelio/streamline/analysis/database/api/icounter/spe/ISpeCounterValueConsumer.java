/*
 * Declares the sink for one numeric value of an SPE sample, located by the processing element,
 * thread and instruction it was taken at.
 */
package com.belbelio.streamline.analysis.database.api.icounter.spe;

import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Takes one value of an SPE sample (a data source or a counter) at an instruction.
 */
public interface ISpeCounterValueConsumer {
    /**
     * path and offset locate the instruction, and path is null when no image is known; the
     * database writer stores value widened to long.
     */
    void consume(long timestamp, @NonNull ProcessingElementReference pe, @NonNull IUniqueThread thread,
            @Nullable IExecutablePath path, long offset, short value) throws IOException;
}
