/*
 * The read-only view of one decoded SPE sample that the record decoder hands to its consumer.
 * Single-valued packets that never arrived read as null, or 0 for events. Repeated data-source
 * packets gather into a set and counter packets into a map.
 */
package com.belbelio.streamline.spe.decoders;

import com.belbelio.streamline.common.xml.spe.SpeOperationTypeClass;

import gnu.trove.map.TByteShortMap;
import gnu.trove.set.TShortSet;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One SPE sample record: the packets seen up to and including its End or Timestamp packet.
 */
public interface ISpeRecord {

    /**
     * The class and subclass from an operation-type packet.
     */
    public static final class OperationType {
        /**
         * Always one of the first three classes, because a header with class value 3 is rejected
         * before one is built.
         */
        public final @NonNull SpeOperationTypeClass clazz;
        /**
         * The low byte of the operation-type packet's payload.
         */
        public final byte subclazz;

        public OperationType(@NonNull final SpeOperationTypeClass clazz, final byte subclazz) {
            this.clazz = clazz;
            this.subclazz = subclazz;
        }
    }

    /** @return the instruction virtual address (address packet index 0), or null if none was seen */
    @Nullable Long getPc();

    /** @return the timestamp that ended the record, or null if it ended with an End packet */
    @Nullable Long getTimestamp();

    /** @return the operation type, or null if none was seen */
    @Nullable OperationType getOperationType();

    /** @return the events bit mask, 0 if none was seen */
    long getEvents();

    /** @return the data-source values */
    @NonNull TShortSet getDataSources();

    /** @return counter index to counter value */
    @NonNull TByteShortMap getCounterMap();
}
