/*
 * Holds one VM's perf state, filled through the add methods and read back by the lookups.
 * Attributes are stored by key, and a separate map turns attribute ids into those keys, so
 * getEventAttributeById goes from id to key to attribute. Tracepoint formats are kept by ID and
 * matched against the config of type 2 attributes to tell whether scheduler switches are traced.
 * Aux buffer readers come from the shared tracker, asked with this VM's uid.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.perf;

import com.belbelio.streamline.ftrace.TracepointFormat;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.utils.NullChecking;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongIntMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The perf state of one VM: attributes by key, attribute ids to keys, tracepoint formats by ID,
 * and the VM's aux buffers in an aux buffer tracker.
 */
public final class PerfProtocolStateTracker implements IPerfProtocolStateTracker {
    /**
     * The tracepoint name that counts as scheduler tracing when no attribute has the context
     * switch flag set.
     */
    private static final String SCHED_SWITCH = "sched_switch";

    private final long vmUID;
    private final @NonNull IPerfAuxDataBufferTracker auxDataBufferTracker;
    private final @NonNull TIntObjectMap<EventAttribute> attributesByKey = new TIntObjectHashMap<>();
    /**
     * Several ids may map to the same key, so one attribute can be reached through many ids.
     */
    private final @NonNull TLongIntMap keysById = new TLongIntHashMap();
    private final @NonNull TLongObjectMap<TracepointFormat> formatsById = new TLongObjectHashMap<>();

    public PerfProtocolStateTracker(long vmUID, @NonNull IPerfAuxDataBufferTracker auxDataBufferTracker) {
        this.vmUID = vmUID;
        this.auxDataBufferTracker = auxDataBufferTracker;
    }

    @Override
    public void addPerfEventAttributeByKey(int key, @NonNull EventAttribute attribute) {
        // A second put with the same key replaces the earlier attribute.
        attributesByKey.put(key, attribute);
    }

    @Override
    public void addPerfEventAttributeIdToKeyMapping(long id, int key) {
        keysById.put(id, key);
    }

    @Override
    public void addTracepointFormat(@NonNull TracepointFormat format) {
        formatsById.put(format.getId(), format);
    }

    @Override
    public @NonNull TIntObjectMap<EventAttribute> getAllPerfEventAttributesByKey() {
        // The live map is returned, so the caller sees later additions.
        return attributesByKey;
    }

    @Override
    public boolean isSupportsSchedulerTrace() {
        if (hasContextSwitchEvents()) {
            return true;
        }
        for (final EventAttribute attribute : attributesByKey.valueCollection()) {
            // Only attributes of type 2 have their config looked up as a tracepoint format ID;
            // others never match.
            final TracepointFormat format = attribute.getType() == 2 ? getTracepointFormat(attribute.getConfig()) : null;
            if ((format != null) && SCHED_SWITCH.equals(format.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasContextSwitchEvents() {
        for (final EventAttribute attribute : attributesByKey.valueCollection()) {
            if (attribute.isFlagSet(EventAttribute.Flags.CONTEXT_SWITCH)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public @Nullable Integer getKeyByAttributeId(@Nullable Long id) {
        // The containsKey check is needed because a Trove map's get returns its no-entry value (0
        // by default) for a missing id, which would look like a real key 0.
        return (id != null) && keysById.containsKey(id) ? Integer.valueOf(keysById.get(id)) : null;
    }

    @Override
    public @Nullable TracepointFormat getTracepointFormat(long config) {
        // Returns null when no format with that ID has been added.
        return formatsById.get(config);
    }

    @Override
    public @NonNull IPerfAuxDataBufferReader getPerfAuxBufferReader(int cpu) throws IOException {
        return auxDataBufferTracker.getPerfAuxBufferReader(vmUID, cpu);
    }

    @Override
    public @NonNull EventAttribute getEventAttributeById(long id) {
        // The id must already be mapped to a key, and that key must already have an attribute.
        return NullChecking.neverNull(attributesByKey.get(NullChecking.neverNull(getKeyByAttributeId(id))));
    }
}
