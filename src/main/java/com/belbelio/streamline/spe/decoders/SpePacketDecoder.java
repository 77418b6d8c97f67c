/*
 * Second stage of the SPE decoding chain. It takes one framed packet from SpeRawDecoder, picks its
 * kind from the header bits and calls the matching SpeRecordDecoder method, which builds the
 * record. Padding and context packets are dropped, and address packets other than index 0 are
 * ignored. Any header it does not recognise raises SpeDecodeException.
 */
package com.belbelio.streamline.spe.decoders;

import com.belbelio.streamline.common.xml.spe.SpeOperationTypeClass;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Interprets framed SPE packets by their header and hands their values to a {@link SpeRecordDecoder}. The record
 * decoder's consumer may throw its own exception type, which passes through unchanged.
 */
public class SpePacketDecoder<T extends Throwable> {

    private static final int HEADER_PADDING = 0x00;
    private static final int HEADER_END = 0x01;
    private static final int ADDRESS_INDEX_PC = 0;

    private final @NonNull SpeRecordDecoder<T> recordDecoder;

    @SuppressWarnings("unchecked")
    public SpePacketDecoder(@NonNull final SpeRecordDecoder<?> recordDecoder) {
        // The cast is unchecked; the caller chooses T to match the exception the record decoder's
        // consumer throws.
        this.recordDecoder = (SpeRecordDecoder<T>) recordDecoder;
    }

    /**
     * @param extension the index bits 4:3 of an extended header, or -1 for a short header
     * @param header the (last) header byte
     * @param payload the little-endian payload, 0 when there is none
     */
    public void decode(final int extension, final int header, final long payload) throws SpeDecodeException, T {
        // The packet index comes from the header's low three bits, widened by the extended header:
        // extension 1 with counter header 0x99 gives (1 << 3) | 1 = 9.
        final int index = ((extension < 0) ? 0 : (extension << 3)) | (header & 0x07);
        // An extended header is accepted only before a counter or address header (bits 7:6 = 10);
        // with any other header it falls through to the exception.
        if ((extension < 0) || ((header & 0xC0) == 0x80)) {
            switch (header & 0xC0) {
                case 0x00:
                    if (header == HEADER_PADDING) {
                        return;
                    }
                    if (header == HEADER_END) {
                        recordDecoder.end();
                        return;
                    }
                    // Other headers with bits 7:6 zero are reserved and end in the exception.
                    break;
                case 0x40:
                    // Timestamp 0b01110001, events 0b01xx0010, data source 0b01xx0011, context 0b011001xx and
                    // operation type 0b010010xx (class 3 is reserved); the rest is reserved
                    if (header == 0x71) {
                        recordDecoder.timestamp(payload);
                        return;
                    } else if ((header & 0xCF) == 0x42) {
                        recordDecoder.events(payload);
                        return;
                    } else if ((header & 0xCF) == 0x43) {
                        recordDecoder.dataSource((short) payload);
                        return;
                    } else if ((header & 0xFC) == 0x64) {
                        // Context packet: no record field holds it
                        return;
                    } else if (((header & 0xFC) == 0x48) && ((header & 0x03) != 0x03)) {
                        // Bits 1:0 index the enum's constants in declaration order; class 3 never
                        // reaches this line.
                        recordDecoder.operationType(SpeOperationTypeClass.values()[header & 0x03], (byte) payload);
                        return;
                    }
                    break;
                case 0x80:
                    // Counter 0b10011xxx with a 2-byte payload, address 0b10110xxx with an 8-byte one
                    if ((header & 0xF8) == 0x98) {
                        recordDecoder.counter((byte) index, (short) payload);
                        return;
                    } else if ((header & 0xF8) == 0xB0) {
                        if (index == ADDRESS_INDEX_PC) {
                            // Bits 55:0 hold the address, the top byte follows bit 55
                            recordDecoder.pc((payload << 8) >> 8);
                        }
                        // Addresses at other indexes are consumed without effect.
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        throw new SpeDecodeException(String.format("Malformed SPE packet header 0x%02x%s", header,
                (extension < 0) ? "" : " after an extended header"));
    }
}
