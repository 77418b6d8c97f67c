/*
 * A single-method callback that receives the address of one external protocol frame together with
 * the decoder of that frame's channel.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.IExternalProtocolDecoder;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Hands one external message to its channel's decoder.
 */
@FunctionalInterface
public interface IExternalProtocolFrameConsumer {
    /**
     * Being a functional interface, it can be a lambda or method reference; I/O failures surface
     * to the caller as IOException.
     */
    void process(@NonNull APCFrameAddress address, @NonNull IExternalProtocolDecoder decoder) throws IOException;
}
