package com.belbelio.streamline.jni.common;

/**
 * Makes the progress monitors that a long-running job reports to.
 */
public interface IProgressMonitorFactory {
    // The members that the report model calls are added with it.
}
