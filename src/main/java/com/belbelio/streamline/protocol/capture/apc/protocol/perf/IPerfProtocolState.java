/*
 * Answers what a perf decoder asks about one VM's capture: whether scheduler switches are
 * recorded, how a record's attribute id maps to a key and an attribute, which tracepoint format a
 * config names, and where each CPU's aux data can be read back.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.perf;

import com.belbelio.streamline.ftrace.TracepointFormat;
import com.belbelio.streamline.perf.records.EventAttribute;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * What a VM's capture says about its perf events: the attributes by key and id, the tracepoint
 * formats, and its aux data.
 */
public interface IPerfProtocolState {
    /**
     * @return true when the capture records scheduler switches itself (context-switch records or
     *         the sched_switch tracepoint)
     */
    boolean isSupportsSchedulerTrace();

    /**
     * @return true when an attribute asks for context-switch records
     */
    boolean hasContextSwitchEvents();

    /**
     * @return the key of the attribute with this id, null for a null or unknown id
     */
    @Nullable
    Integer getKeyByAttributeId(@Nullable Long id);

    /**
     * @return the format of the tracepoint whose ID a tracepoint attribute has as its config
     */
    @Nullable
    TracepointFormat getTracepointFormat(long config);

    /**
     * Returns the reader for this VM's aux data of the given CPU.
     */
    @NonNull
    IPerfAuxDataBufferReader getPerfAuxBufferReader(int cpu) throws IOException;

    /**
     * @return the attribute of a known id
     */
    @NonNull
    EventAttribute getEventAttributeById(long id);
}
