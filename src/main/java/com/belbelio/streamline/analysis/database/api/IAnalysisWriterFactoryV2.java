/*
 * Declares the factory that hands out one writer for each kind of analysis data, and one Closeable
 * that ends them all. Callers ask it for writers while they stream a capture, then close it once
 * at the end. Activity and counter writers are made per ICounterSeriesKey. CAM writers are made
 * per VM uid and view uid, and SPE writers per capture key. For SPE, a null result means the key
 * names no SPE capture, so callers must check for it.
 */
package com.belbelio.streamline.analysis.database.api;

import com.belbelio.streamline.analysis.database.api.activity.IAnalysisActivityWriter;
import com.belbelio.streamline.analysis.database.api.annotations.IAnalysisAnnotationsWriter;
import com.belbelio.streamline.analysis.database.api.cam.IAnalysisCAMWriter;
import com.belbelio.streamline.analysis.database.api.counters.IAnalysisHardwareCounterWriter;
import com.belbelio.streamline.analysis.database.api.icounter.spe.ISpeCounterValueConsumer;
import com.belbelio.streamline.analysis.database.api.icounter.spe.ISpeEventsInstructionCounterConsumer;
import com.belbelio.streamline.analysis.database.api.idle.IAnalysisIdleStateWriter;
import com.belbelio.streamline.analysis.database.api.profiling.IAnalysisCodeProfilingWriter;
import com.belbelio.streamline.analysis.database.api.scheduler.IAnalysisSchedulerTraceWriter;
import com.belbelio.streamline.analysis.model.ICounterSeriesKey;

import gnu.trove.map.TByteObjectMap;

import java.io.Closeable;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Creates the writers of one analysis database. Closing it closes every writer it made.
 */
public interface IAnalysisWriterFactoryV2 extends Closeable {

    /**
     * The writers of one SPE capture key: one per event kind, the data source writer, and one per
     * counter index.
     */
    final class SpeWriters {
        /**
         * A caller hands each sample's events to every writer it iterates here.
         */
        public final @NonNull Iterable<@NonNull ISpeEventsInstructionCounterConsumer> eventWriters;
        public final @NonNull ISpeCounterValueConsumer dataSourceWriter;
        /**
         * Keyed by the counter index a sample carries; as with any Trove map, an index with no
         * writer gives null from get.
         */
        public final @NonNull TByteObjectMap<@NonNull ISpeCounterValueConsumer> counterWriters;

        /**
         * Stores the three references as given, without copying, so later changes to the map show
         * through.
         */
        public SpeWriters(@NonNull Iterable<@NonNull ISpeEventsInstructionCounterConsumer> eventWriters,
                @NonNull ISpeCounterValueConsumer dataSourceWriter,
                @NonNull TByteObjectMap<@NonNull ISpeCounterValueConsumer> counterWriters) {
            this.eventWriters = eventWriters;
            this.dataSourceWriter = dataSourceWriter;
            this.counterWriters = counterWriters;
        }
    }

    /**
     * Each create method throws IOException when the output behind the writer cannot be made.
     */
    @NonNull
    IAnalysisCodeProfilingWriter createCodeProfilingWriter() throws IOException;

    @NonNull
    IAnalysisIdleStateWriter createIdleStateWriter() throws IOException;

    @NonNull
    IAnalysisSchedulerTraceWriter createSchedulerTraceWriter() throws IOException;

    @NonNull
    IAnalysisAnnotationsWriter createAnnotationsWriter() throws IOException;

    /**
     * The key picks which series the written activities belong to; createCounterWriter uses its
     * key the same way for values.
     */
    @NonNull
    IAnalysisActivityWriter createActivityWriter(@NonNull ICounterSeriesKey key) throws IOException;

    @NonNull
    IAnalysisHardwareCounterWriter createCounterWriter(@NonNull ICounterSeriesKey key) throws IOException;

    /**
     * vmUID and viewUID together pick one CAM view; the returned writer takes only whole jobs,
     * each with both start and end.
     */
    @NonNull
    IAnalysisCAMWriter createCAMJobWriter(long vmUID, int viewUID) throws IOException;

    /**
     * @return the writers of the SPE key, or null when the key is no SPE capture
     */
    @Nullable
    SpeWriters createSpeWriter(int key) throws IOException;
}
