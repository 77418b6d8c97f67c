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
        this.recordDecoder = (SpeRecordDecoder<T>) recordDecoder;
    }

    /**
     * @param extension the index bits 4:3 of an extended header, or -1 for a short header
     * @param header the (last) header byte
     * @param payload the little-endian payload, 0 when there is none
     */
    public void decode(final int extension, final int header, final long payload) throws SpeDecodeException, T {
        final int index = ((extension < 0) ? 0 : (extension << 3)) | (header & 0x07);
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
                    break;
                case 0x40:
                    switch (header & 0x0F) {
                        case 0x01:
                            recordDecoder.timestamp(payload);
                            return;
                        case 0x02:
                            recordDecoder.events(payload);
                            return;
                        case 0x03:
                            recordDecoder.dataSource((short) payload);
                            return;
                        case 0x04: case 0x05: case 0x06: case 0x07:
                            // Context packet: no record field holds it
                            return;
                        case 0x08: case 0x09: case 0x0A:
                            recordDecoder.operationType(SpeOperationTypeClass.values()[header & 0x03], (byte) payload);
                            return;
                        default:
                            break;
                    }
                    break;
                case 0x80:
                    if ((header & 0x08) != 0) {
                        recordDecoder.counter((byte) index, (short) payload);
                    } else if (index == ADDRESS_INDEX_PC) {
                        // Bits 55:0 hold the address, the top byte follows bit 55
                        recordDecoder.pc((payload << 8) >> 8);
                    }
                    return;
                default:
                    break;
            }
        }
        throw new SpeDecodeException(String.format("Malformed SPE packet header 0x%02x%s", header, //$NON-NLS-1$
                (extension < 0) ? "" : " after an extended header")); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
