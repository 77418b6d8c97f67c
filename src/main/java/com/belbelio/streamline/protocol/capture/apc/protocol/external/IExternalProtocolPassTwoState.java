/*
 * Gives the decoders of one VM's external channels what they share: the mapper that puts raw times
 * on the capture time line, the static counter series and the processing-element set. It also
 * offers lookups that turn a device type and number into a processing-element reference, and text
 * into an annotation colour.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.protocol.capture.apc.time.ITimestampMapper;
import com.belbelio.streamline.protocol.misc.StaticCounterSerieses;

import org.eclipse.jdt.annotation.NonNull;

/**
 * What the decoders of one VM's external channels share.
 */
public interface IExternalProtocolPassTwoState {
    @NonNull
    ITimestampMapper getTimestampMapper();

    @NonNull
    StaticCounterSerieses getStaticCounterSeries();

    @NonNull
    ProcessingElementReferenceSet getPeReferenceSet();

    @NonNull
    ProcessingElementReference mapPeReference(@NonNull DeviceType deviceType, int deviceNumber);

    @NonNull
    AnnotationColour mapTextToAnnotationColour(@NonNull String text);
}
