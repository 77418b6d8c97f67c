/*
 * Looks up the per-VM consumer for each VM uid in the map supplied at construction; the map is
 * stored as given, not copied.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorPerVirtualMachineProtocolEventConsumer;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorProtocolEventConsumer;
import com.belbelio.utils.NullChecking;

import gnu.trove.map.TLongObjectMap;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Routes the protocol events of pass two to the consumer of their VM; every VM of the capture
 * has one.
 */
public final class GatorPassTwoProtocolEventConsumer implements IGatorProtocolEventConsumer {
    private final @NonNull TLongObjectMap<IGatorPerVirtualMachineProtocolEventConsumer> consumers;

    public GatorPassTwoProtocolEventConsumer(
            @NonNull TLongObjectMap<IGatorPerVirtualMachineProtocolEventConsumer> consumers) {
        this.consumers = consumers;
    }

    @Override
    public @NonNull IGatorPerVirtualMachineProtocolEventConsumer getConsumerForVm(long vmUID) {
        // A Trove map returns null for a missing uid, so the map must hold an entry for every VM
        // that the events name.
        return NullChecking.neverNull(consumers.get(vmUID));
    }
}
