package com.belbelio.streamline.analysis.model;

/**
 * Decides the device type of the capture's counters; the import hands it to the database.
 */
public final class DeviceTypeCalculator {
}
