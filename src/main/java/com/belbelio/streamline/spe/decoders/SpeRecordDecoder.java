/*
 * Last stage of SPE decoding. SpePacketDecoder calls its package-private methods packet by packet,
 * and each one writes into the record being built. An End or Timestamp packet hands that record to
 * the consumer and starts an empty one. Exceptions from the consumer pass out through end() and
 * timestamp() as T.
 */
package com.belbelio.streamline.spe.decoders;

import com.belbelio.streamline.common.xml.spe.SpeOperationTypeClass;
import com.belbelio.utils.function.IThrowingConsumer;

import gnu.trove.map.TByteShortMap;
import gnu.trove.map.hash.TByteShortHashMap;
import gnu.trove.set.TShortSet;
import gnu.trove.set.hash.TShortHashSet;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Gathers packet values into records and passes each record to the consumer when its End or Timestamp packet
 * arrives.
 */
public class SpeRecordDecoder<T extends Throwable> {

    /**
     * Mutable holder behind ISpeRecord; once it is handed to the consumer, this decoder never
     * writes to it again.
     */
    private static final class Record implements ISpeRecord {
        private @Nullable Long pc;
        private @Nullable Long timestamp;
        private ISpeRecord.@Nullable OperationType operationType;
        private long events;
        private final @NonNull TShortSet dataSources = new TShortHashSet();
        private final @NonNull TByteShortMap counterMap = new TByteShortHashMap();

        @Override
        public @Nullable Long getPc() {
            return pc;
        }

        @Override
        public @Nullable Long getTimestamp() {
            return timestamp;
        }

        @Override
        public ISpeRecord.@Nullable OperationType getOperationType() {
            return operationType;
        }

        @Override
        public long getEvents() {
            return events;
        }

        @Override
        public @NonNull TShortSet getDataSources() {
            return dataSources;
        }

        @Override
        public @NonNull TByteShortMap getCounterMap() {
            return counterMap;
        }
    }

    private final @NonNull IThrowingConsumer<@NonNull ISpeRecord, T> consumer;
    private @NonNull Record record = new Record();

    public SpeRecordDecoder(@NonNull final IThrowingConsumer<@NonNull ISpeRecord, T> consumer) {
        this.consumer = consumer;
    }

    void pc(final long pc) {
        // pc, events and operation type keep the last value seen in a record; later packets of the
        // same kind overwrite earlier ones.
        record.pc = pc;
    }

    void operationType(@NonNull final SpeOperationTypeClass clazz, final byte subclazz) {
        record.operationType = new ISpeRecord.OperationType(clazz, subclazz);
    }

    void events(final long events) {
        record.events = events;
    }

    void dataSource(final short dataSource) {
        // Repeated data sources collapse in the set, and a repeated counter index keeps its last
        // value.
        record.dataSources.add(dataSource);
    }

    void counter(final byte index, final short value) {
        record.counterMap.put(index, value);
    }

    void timestamp(final long timestamp) throws T {
        record.timestamp = timestamp;
        // A timestamp ends the record, so it is stored before that record is passed on.
        end();
    }

    void end() throws T {
        final Record ended = record;
        // The record is replaced before the consumer runs, so the consumer may keep it, and a
        // throwing consumer still leaves an empty record for the next packets.
        record = new Record();
        consumer.accept(ended);
    }
}
