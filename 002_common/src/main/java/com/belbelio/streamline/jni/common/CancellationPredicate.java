package com.belbelio.streamline.jni.common;

/**
 * Tells a long-running job whether it has been cancelled.
 */
@FunctionalInterface
public interface CancellationPredicate {
	/** @return true once the job should stop */
	boolean isCancelled();
}
