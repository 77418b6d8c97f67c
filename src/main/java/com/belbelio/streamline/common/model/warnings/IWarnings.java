package com.belbelio.streamline.common.model.warnings;

/** The warnings collected while a capture is imported. */
public interface IWarnings {
}
