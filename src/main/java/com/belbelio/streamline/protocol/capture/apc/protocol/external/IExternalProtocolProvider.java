package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import com.belbelio.utils.function.IThrowingLongFunction;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Gives the decoder of an external channel.
 */
@FunctionalInterface
public interface IExternalProtocolProvider {
    /**
     * @return the channel's decoder, or null when there is none for its protocol
     */
    @Nullable
    IExternalProtocolDecoder get(@NonNull ExternalProtocolChannel channel,
            @NonNull IThrowingLongFunction<@NonNull IExternalProtocolPassTwoState, IOException> stateProvider,
            @NonNull IThrowingLongFunction<@NonNull IExternalProtocolEventStream, IOException> outputProvider,
            boolean indexOnly, boolean isAtraceEnabled) throws IOException;
}
