/*
 * First stage of SPE decoding. It is fed one byte at a time, remembers an extended header, reads
 * the header and collects the payload, then hands each complete packet to SpePacketDecoder. State
 * lives across calls, so one instance must see a stream's bytes in order.
 */
package com.belbelio.streamline.spe.decoders;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Frames the raw SPE byte stream into packets: an optional extended header byte, the header byte and the
 * little-endian payload, whose size the header's sz field (bits 5:4) gives as 1 &lt;&lt; sz bytes. Padding and End
 * packets (header bits 7:6 zero) carry no payload.
 */
public class SpeRawDecoder<T extends Throwable> {

    private final @NonNull SpePacketDecoder<T> packetDecoder;
    /** High index bits of an extended header, -1 when there is none */
    private int extension = -1;
    private int header;
    private long payload;
    private int payloadRead;
    private int payloadSize;

    public SpeRawDecoder(@NonNull final SpePacketDecoder<T> packetDecoder) {
        this.packetDecoder = packetDecoder;
    }

    public void decode(final byte b) throws SpeDecodeException, T {
        final int value = b & 0xFF;
        if (payloadRead < payloadSize) {
            // Little-endian: the byte read at position n lands in bits 8n+7:8n.
            payload |= ((long) value) << (8 * payloadRead);
            if (++payloadRead == payloadSize) {
                emit();
            }
        } else if ((extension < 0) && ((value & 0xFC) == 0x20)) {
            extension = value & 0x03;
        } else {
            header = value;
            payload = 0;
            payloadRead = 0;
            // Header 0x98 has sz 1 and reads 2 bytes; header 0xB0 has sz 3 and reads 8.
            payloadSize = ((value & 0xC0) == 0) ? 0 : (1 << ((value >> 4) & 0x03));
            if (payloadSize == 0) {
                emit();
            }
        }
    }

    private void emit() throws SpeDecodeException, T {
        final int ext = extension;
        // State is reset before decoding, so a packet that throws leaves the next byte to be read
        // as a fresh header.
        extension = -1;
        payloadSize = 0;
        payloadRead = 0;
        packetDecoder.decode(ext, header, payload);
    }
}
