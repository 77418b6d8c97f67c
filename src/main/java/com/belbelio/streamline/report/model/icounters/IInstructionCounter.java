package com.belbelio.streamline.report.model.icounters;

/**
 * One counter of a counter source.
 */
public interface IInstructionCounter {
}
