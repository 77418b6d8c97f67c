/*
 * Names one external data channel by VM UID and fd, as a value. equals and hashCode are consistent
 * with compareTo, so the type works as a key in both hash maps and sorted maps.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One external data channel of a VM, named by its fd. Ordered by VM, then fd.
 */
public final class ExternalProtocolChannel implements Comparable<ExternalProtocolChannel> {
    public final long vmUID;
    public final int fd;

    public ExternalProtocolChannel(long vmUID, int fd) {
        this.vmUID = vmUID;
        this.fd = fd;
    }

    @Override
    public int compareTo(@NonNull ExternalProtocolChannel o) {
        final int r = Long.compare(vmUID, o.vmUID);
        // Sorts by VM first. For example, (1, 9) comes before (2, 0).
        return r != 0 ? r : Integer.compare(fd, o.fd);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ExternalProtocolChannel) && ((ExternalProtocolChannel) obj).vmUID == vmUID
                && ((ExternalProtocolChannel) obj).fd == fd;
    }

    @Override
    public int hashCode() {
        // For example, VM 1 and fd 3 give 1 × 31 + 3 = 34.
        return Long.hashCode(vmUID) * 31 + fd;
    }

    @Override
    public String toString() {
        // This text is what the warnings about unreadable channels show.
        return String.format("ExternalProtocolChannel(%d, %d)", Long.valueOf(vmUID), Integer.valueOf(fd));
    }
}
