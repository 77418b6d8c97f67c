package com.belbelio.streamline.jni.common;

/**
 * Tells a long-running job whether it has been cancelled.
 */
public interface CancellationPredicate {
    // The members that the report model calls are added with it.
}
