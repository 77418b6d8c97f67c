/*
 * Routes protocol events to the right machine. For each frame, a decoder asks it for the consumer
 * of the VM that sent the frame.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Takes the protocol events of a capture, routed to the consumer of the VM that sent them.
 */
public interface IGatorProtocolEventConsumer {
    @NonNull
    IGatorPerVirtualMachineProtocolEventConsumer getConsumerForVm(long vmUID) throws IOException;
}
