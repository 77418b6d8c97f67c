/*
 * A checked exception whose message names the malformed SPE packet header.
 */
package com.belbelio.streamline.spe.decoders;

/**
 * Thrown when the SPE byte stream holds a malformed packet.
 */
public class SpeDecodeException extends Exception {

    private static final long serialVersionUID = 1L;

    public SpeDecodeException(final String message) {
        super(message);
    }
}
