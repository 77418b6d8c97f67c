package com.belbelio.streamline.common.model.counters;

/** The SPE configuration of one capture, as recorded with it. */
public class SpeCaptureRecord {
}
