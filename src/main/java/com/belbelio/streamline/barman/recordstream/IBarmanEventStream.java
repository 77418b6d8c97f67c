/*
 * Declares a receiver for timestamped, per-core trace events: warnings, counters, sample arrays,
 * scheduler switches, annotations and idle changes. Every callback may throw IOException.
 */
package com.belbelio.streamline.barman.recordstream;

import com.belbelio.streamline.jni.common.WarningItem;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

public interface IBarmanEventStream
{

	void warning(long time, int core, @NonNull WarningItem warning) throws IOException;

	void counter(long time, int core, int group, int id, long value) throws IOException;

	/**
	 * All values of one sample arrive together as a single array rather than one call each.
	 */
	void absoluteSample(long time, int core, long @NonNull [] values) throws IOException;

	void schedSwitch(long time, int core, int previousTaskId, int nextTaskId) throws IOException;

	void annotationText(long time, int core, int id, int priority, @NonNull String text) throws IOException;

	void annotationMarker(long time, int core, int priority, @NonNull String annotationTxt) throws IOException;

	void annotationTextNameGroup(long time, int core, int group, @NonNull String name) throws IOException;

	void annotationTextNameChannel(long time, int core, int channel, int group, @NonNull String name) throws IOException;

	void idle(long timestamp, int core, boolean enter) throws IOException;

	/**
	 * Overload of the timed warning above, taking no time or core.
	 */
	void warning(@NonNull WarningItem warning) throws IOException;

	/**
	 * Overload of the counter above, without a group argument.
	 */
	void counter(long timestamp, int core, int id, long value) throws IOException;
}
