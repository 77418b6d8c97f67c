/*
 * A single function that maps a VM's CPU device number to a cluster number.
 */
package com.belbelio.streamline.protocol.misc;

/**
 * Maps a VM's CPU device number to its cluster number.
 */
@FunctionalInterface
public interface IDeviceNumberToClusterNumber {
    int map(long vmUID, int deviceNumber);
}
