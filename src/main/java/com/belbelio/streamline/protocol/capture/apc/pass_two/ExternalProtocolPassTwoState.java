/*
 * Bundles the pieces that one VM's external channel decoders need in pass two: the timestamp
 * mapper, counter series and processing element set. It also assigns annotation colours by text.
 * Processing element lookups are scoped to the VM's uid. The colour map is the only state that
 * changes, and it grows by one entry per new text for the life of the object.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.IExternalProtocolPassTwoState;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.IPerfProtocolStateTracker;
import com.belbelio.streamline.protocol.capture.apc.time.ITimestampMapper;
import com.belbelio.streamline.protocol.misc.StaticCounterSerieses;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * What the external channels of one VM share in pass two: its time mapping, counters and
 * processing elements, and the colours given to annotation texts.
 */
public final class ExternalProtocolPassTwoState implements IExternalProtocolPassTwoState, Closeable {
    /**
     * Passed with every processing element lookup, so a device type and number always resolve
     * within this VM.
     */
    private final long vmUID;
    private final @NonNull ITimestampMapper timestampMapper;
    private final @NonNull ProcessingElementReferenceSet peReferenceSet;
    private final @NonNull StaticCounterSerieses staticCounterSerieses;
    /** Each text keeps the colour it was first given; new texts take the palette's colours in turn */
    private final @NonNull Map<@NonNull String, @NonNull AnnotationColour> textColours = new HashMap<>();

    public ExternalProtocolPassTwoState(long vmUID, @NonNull ITimestampMapper timestampMapper,
            @NonNull IPerfProtocolStateTracker perfProtocolStateTracker,
            @NonNull ProcessingElementReferenceSet peReferenceSet,
            @NonNull StaticCounterSerieses staticCounterSerieses) {
        this.vmUID = vmUID;
        this.timestampMapper = timestampMapper;
        this.peReferenceSet = peReferenceSet;
        this.staticCounterSerieses = staticCounterSerieses;
    }

    @Override
    public @NonNull ITimestampMapper getTimestampMapper() {
        return timestampMapper;
    }

    @Override
    public @NonNull StaticCounterSerieses getStaticCounterSeries() {
        return staticCounterSerieses;
    }

    @Override
    public @NonNull ProcessingElementReferenceSet getPeReferenceSet() {
        return peReferenceSet;
    }

    @Override
    public @NonNull ProcessingElementReference mapPeReference(@NonNull DeviceType deviceType, int deviceNumber) {
        return peReferenceSet.get(deviceType, vmUID, deviceNumber);
    }

    @Override
    public @NonNull AnnotationColour mapTextToAnnotationColour(@NonNull String text) {
        // The map's size is read before the new entry is inserted. The first text therefore gets
        // cyclic colour 0, the second gets 1, and so on. A repeated text returns its stored colour
        // and does not advance the count.
        return textColours.computeIfAbsent(text, t -> AnnotationColour.mapCyclicColour(textColours.size()));
    }

    /**
     * Holds nothing that needs releasing.
     */
    @Override
    public void close() {
    }
}
