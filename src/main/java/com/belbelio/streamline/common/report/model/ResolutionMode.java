package com.belbelio.streamline.common.report.model;

/** How finely a capture samples. */
public enum ResolutionMode {
    /** The usual sample rate */
    NORMAL,
    /** A higher sample rate */
    HIGH
}
