package com.belbelio.streamline.analysis.model;

/**
 * What a capture tells of one (virtual) machine.
 */
public interface IVirtualMachineProperties {
    /**
     * @return the last timestamp of the machine's data
     */
    long getVmEndTimestamp();
}
