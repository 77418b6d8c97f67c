/*
 * Names the kinds of processing element and converts them to and from the device XML attribute.
 * Each constant carries its attribute text and whether it can have more than one core.
 */
package com.belbelio.streamline.common.model.topology;

import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** The kind of processing element that a counter or event belongs to. */
public enum DeviceType {
    /** A CPU core */
    CPU("cpu", true),
    /** A GPU */
    GPU("gpu", true),
    /** The system as a whole */
    SYSTEM_WIDE("system", false);

    private static final String ATTR_DEVICE = "device";

    private final @NonNull String xmlValue;
    private final boolean multipleCores;

    private DeviceType(@NonNull String xmlValue, boolean multipleCores) {
        this.xmlValue = xmlValue;
        this.multipleCores = multipleCores;
    }

    /**
     * Reads the device attribute of the current element.
     *
     * @param systemWide the type given for a value that names no type: {@link #SYSTEM_WIDE} if
     *            true, else {@link #CPU}
     * @return null when the attribute is absent
     */
    public static @Nullable DeviceType read(@NonNull XMLParser in, boolean systemWide) {
        // Absent and unrecognised values are told apart: absent gives null, while an unknown value
        // falls back to a type chosen by systemWide.
        String value = in.getAttribute(ATTR_DEVICE);
        if (value == null) {
            return null;
        }
        for (DeviceType t : values()) {
            // The match is exact and case-sensitive, so "GPU" does not match "gpu" and takes the
            // fallback.
            if (t.xmlValue.equals(value)) {
                return t;
            }
        }
        return systemWide ? SYSTEM_WIDE : CPU;
    }

    /** Writes the device attribute that {@link #read} reads. */
    public void write(@NonNull XMLGenerator xml) throws IOException {
        // Writes the lower-case text that read matches exactly, so a written value reads back as
        // the same constant.
        xml.addAttribute(ATTR_DEVICE, xmlValue);
    }

    public boolean isCPU() {
        return this == CPU;
    }

    public boolean isGPU() {
        return this == GPU;
    }

    public boolean isSystemWide() {
        return this == SYSTEM_WIDE;
    }

    /** Whether a device of this type can have more than one core */
    public boolean supportsMultipleCores() {
        return multipleCores;
    }
}
