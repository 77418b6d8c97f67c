package com.belbelio.streamline.jni.common;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Makes the progress monitors that a long-running job reports to.
 */
@FunctionalInterface
public interface IProgressMonitorFactory {
	/** @return a new monitor for a job */
	@NonNull IProgressMonitor create();
}
