package com.belbelio.streamline.common.report.model;

/**
 * How finely a capture samples the target.
 */
public enum ResolutionMode {
	LOW, NORMAL, HIGH
}
