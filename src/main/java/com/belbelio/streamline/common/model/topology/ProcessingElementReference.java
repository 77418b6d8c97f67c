/*
 * Identifies a processing element by device type, VM id and device number, and reads and writes
 * these as XML attributes. Instances are immutable value objects whose equality, hash and ordering
 * all use the same three fields. They therefore work as map keys and sort consistently.
 * ProcessingElementReferenceSet relies on this to share one instance per element.
 */
package com.belbelio.streamline.common.model.topology;

import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;

import java.io.IOException;
import java.util.Comparator;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

/** One processing element (a core, a GPU or the system) of one virtual machine. */
public final class ProcessingElementReference implements Comparable<ProcessingElementReference> {
    private static final String ATTR_VM = "vm";
    private static final String ATTR_NUMBER = "number";
    /**
     * Device types compare by enum declaration order (CPU, GPU, then system-wide), then VM ids as
     * longs, then device numbers.
     */
    private static final Comparator<ProcessingElementReference> ORDER = Comparator
            .comparing((ProcessingElementReference r) -> r.deviceType).thenComparingLong(r -> r.vmUID)
            .thenComparingInt(r -> r.deviceNumber);

    public final @NonNull DeviceType deviceType;
    public final long vmUID;
    public final int deviceNumber;

    private ProcessingElementReference(@NonNull DeviceType deviceType, long vmUID, int deviceNumber) {
        this.deviceType = deviceType;
        this.vmUID = vmUID;
        this.deviceNumber = deviceNumber;
    }

    /** Reads the attributes that {@link #write} writes; a missing device means system-wide. */
    public ProcessingElementReference(@NonNull XMLParser in) {
        // An absent or unknown device attribute both give SYSTEM_WIDE: read is passed true, and
        // requireNonNullElse covers null. A missing vm attribute gives 0.
        this(Objects.requireNonNullElse(DeviceType.read(in, true), DeviceType.SYSTEM_WIDE),
                in.hasAttribute(ATTR_VM) ? in.getLongAttribute(ATTR_VM) : 0, in.getIntegerAttribute(ATTR_NUMBER, 0));
    }

    public static @NonNull ProcessingElementReference create(@NonNull DeviceType deviceType, long vmUID,
            int deviceNumber) {
        return new ProcessingElementReference(deviceType, vmUID, deviceNumber);
    }

    /** Writes the attributes of the current element. */
    public void write(@NonNull XMLGenerator xml) throws IOException {
        deviceType.write(xml);
        xml.addAttribute(ATTR_VM, Long.toString(vmUID));
        xml.addAttribute(ATTR_NUMBER, deviceNumber);
    }

    /** Orders by device type, virtual machine, then device number. */
    @Override
    public int compareTo(ProcessingElementReference o) {
        return ORDER.compare(this, o);
    }

    @Override
    public boolean equals(Object obj) {
        // Consistent with compareTo: two references are equal exactly when compareTo gives 0.
        return (obj instanceof ProcessingElementReference o) && deviceType == o.deviceType && vmUID == o.vmUID
                && deviceNumber == o.deviceNumber;
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceType, Long.valueOf(vmUID), Integer.valueOf(deviceNumber));
    }

    @Override
    public String toString() {
        // DeviceType does not override toString, so the constant's name appears, e.g. "CPU/0/3".
        return deviceType + "/" + vmUID + "/" + deviceNumber;
    }
}
