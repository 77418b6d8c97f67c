/*
 * Receives decoded trace events for one VM (samples, annotations, counters, idle changes,
 * scheduler switches and warnings) and forwards each to an analysis writer that the constructor
 * creates once from the writer factory. Each timed event first goes through checkTimestamp, which
 * rebases the time onto the earliest global timestamp and records the first and latest rebased
 * times. Task ids become unique thread objects through the shared thread tracker. Core numbers
 * become processing element references, looked up by device type and VM id. The recorded times
 * back the VM property getters for start, end and duration.
 */
package com.belbelio.streamline.barman.pass_two;

import com.belbelio.streamline.analysis.database.api.IAnalysisWriterFactoryV2;
import com.belbelio.streamline.analysis.database.api.annotations.AnnotationTextGroupChannelIdentifier;
import com.belbelio.streamline.analysis.database.api.annotations.IAnalysisAnnotationsWriter;
import com.belbelio.streamline.analysis.database.api.counters.IAnalysisHardwareCounterWriter;
import com.belbelio.streamline.analysis.database.api.idle.IAnalysisIdleStateWriter;
import com.belbelio.streamline.analysis.database.api.idle.IdleState;
import com.belbelio.streamline.analysis.database.api.profiling.IAnalysisCodeProfilingWriter;
import com.belbelio.streamline.analysis.database.api.profiling.IBacktraceSource;
import com.belbelio.streamline.analysis.database.api.scheduler.IAnalysisSchedulerTraceWriter;
import com.belbelio.streamline.analysis.model.IVirtualMachineProperties;
import com.belbelio.streamline.analysis.model.StaticCounterSeriesKey;
import com.belbelio.streamline.analysis.model.threads.ExecutablePathMapping;
import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.barman.recordstream.IBarmanEventStream;
import com.belbelio.streamline.common.model.counters.CounterClass;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.common.utility.Ternary;
import com.belbelio.streamline.jni.common.WarningItem;
import com.belbelio.streamline.report.model.uids.IUniqueThreadID;
import com.belbelio.utils.collections.Pair;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class BarmanEventStream implements IBarmanEventStream, IVirtualMachineProperties {
	/**
	 * Source tag passed with every absolute sample to the code profiling writer.
	 */
	public static final @NonNull IBacktraceSource BACKTRACE_SOURCE = IBacktraceSource.PERIODIC_SAMPLES;

	private final @NonNull IAnalysisAnnotationsWriter annotationsWriter;
	private final @NonNull IAnalysisCodeProfilingWriter codeProfilingWriter;
	/**
	 * Maps a counter key to its writer and the device type used to resolve core numbers. It is
	 * filled only by the constructor. The Trove arguments give an initial capacity of 10, a load
	 * factor of 0.5 and -1 as the no-entry key.
	 */
	private final @NonNull TIntObjectMap<Pair<@NonNull DeviceType, @NonNull IAnalysisHardwareCounterWriter>> counterWritersByKey = new TIntObjectHashMap<>(10, 0.5f, -1);
	/**
	 * Stays true until the first call to checkTimestamp; isAnyTimesSeen reports its negation.
	 */
	private boolean first = true;
	/**
	 * Holds a rebased time, already minus earliestGlobalTimestamp, as does lastTimestamp. Both
	 * stay 0 until the first event arrives.
	 */
	private long firstTimestamp = 0L;
	private final @NonNull IAnalysisIdleStateWriter idleStateWriter;
	private long lastTimestamp = 0L;
	private final @NonNull ProcessingElementReferenceSet peReferenceSet;
	private final @NonNull IAnalysisSchedulerTraceWriter schedulerTraceWriter;
	private final @NonNull IBarmanUniqueThreadTracker uniqueThreadTracker;
	private final long vmUID;
	private final @NonNull Consumer<@NonNull WarningItem> warningHandler;
	private final long earliestGlobalTimestamp;

	public BarmanEventStream(long vmUID, long earliestGlobalTimestamp, @NonNull ProcessingElementReferenceSet peReferenceSet,
			@NonNull IBarmanUniqueThreadTracker uniqueThreadTracker, @NonNull List<@NonNull StaticCounterSeriesKey> staticCounterSeriesKeys,
			@NonNull Consumer<@NonNull WarningItem> warningHandler, @NonNull IAnalysisWriterFactoryV2 analysisWriterFactory) throws IOException {
		super();

		this.vmUID = vmUID;
		this.peReferenceSet = peReferenceSet;
		this.uniqueThreadTracker = uniqueThreadTracker;
		this.warningHandler = warningHandler;
		this.earliestGlobalTimestamp = earliestGlobalTimestamp;

		codeProfilingWriter = analysisWriterFactory.createCodeProfilingWriter();
		annotationsWriter = analysisWriterFactory.createAnnotationsWriter();
		idleStateWriter = analysisWriterFactory.createIdleStateWriter();
		schedulerTraceWriter = analysisWriterFactory.createSchedulerTraceWriter();
		// Ignored records and ACTIVITY-class records get no writer. A record whose isProc is TRUE
		// throws AssertionError, so the key list must not contain such counters. If two records
		// share a key, the later put replaces the earlier pair.
		for (final StaticCounterSeriesKey staticCounterSeriesKey : staticCounterSeriesKeys) {
			final @NonNull CounterRecord counterRecord = staticCounterSeriesKey.getCounterRecord();
			if (!counterRecord.ignore() && counterRecord.getCounterClass() != CounterClass.ACTIVITY) {
				if (!(counterRecord.isProc() == Ternary.TRUE)) {
					final int key = counterRecord.getKey();
					final @NonNull DeviceType deviceType = staticCounterSeriesKey.getDeviceTypeOrDefault();
					final @NonNull IAnalysisHardwareCounterWriter writer = analysisWriterFactory.createCounterWriter(staticCounterSeriesKey);
					counterWritersByKey.put(key, new Pair<>(deviceType, writer));
				} else {
					throw new AssertionError();
				}
			}
		}
	}

	@Override
	public void absoluteSample(long timestamp, int taskId, long @NonNull [] addresses) throws IOException {
		// Rebased before the thread lookup, so the tracker sees the same rebased time that the
		// writer receives.
		timestamp = checkTimestamp(timestamp);

		final @NonNull IBarmanUniqueThread utid = uniqueThreadTracker.map(timestamp, taskId);

		// An entry stays null when its address lies in no known mapping. Every entry stays null
		// when the thread has no mmaps.
		@Nullable
		IExecutablePath @NonNull [] offsetExecutablePaths = new IExecutablePath[addresses.length];

		if (utid.hasMMaps()) {
			for (int i = 0; i < addresses.length; ++i) {
				final @Nullable ExecutablePathMapping mapping = utid.findMMapping(addresses[i]);
				if (mapping != null) {
					offsetExecutablePaths[i] = mapping.executablePath;
					// Overwrites the caller's array in place, so mapped entries hold offsets into
					// their executable rather than raw addresses.
					addresses[i] = mapping.mapAddressToOffset(addresses[i]);
				}
			}
		}

		codeProfilingWriter.consumeBacktrace(timestamp, BACKTRACE_SOURCE, utid, offsetExecutablePaths, addresses);
	}

	@Override
	public void annotationMarker(long timestamp, int taskId, int color, @NonNull String text) throws IOException {
		timestamp = checkTimestamp(timestamp);

		final @NonNull IUniqueThreadID utid = uniqueThreadTracker.map(timestamp, taskId);

		annotationsWriter.consumeAnnotationMarker(utid, timestamp, color, text);
	}

	@Override
	public void annotationText(long timestamp, int taskId, int channel, int colour, @NonNull String text) throws IOException {
		timestamp = checkTimestamp(timestamp);

		final @NonNull IUniqueThreadID utid = uniqueThreadTracker.map(timestamp, taskId);

		// Channel ids are scoped to the thread by user(utid, channel), so equal channel numbers on
		// different threads stay distinct.
		annotationsWriter.consumeAnnotationText(utid, timestamp, AnnotationTextGroupChannelIdentifier.user(utid, channel), colour, text);
	}

	@Override
	public void annotationTextNameChannel(long timestamp, int taskId, int channel, int group, @NonNull String name) throws IOException {
		timestamp = checkTimestamp(timestamp);

		final @NonNull IUniqueThreadID utid = uniqueThreadTracker.map(timestamp, taskId);

		// Channel and group are each scoped to the thread in the same way, linking the named
		// channel to its group.
		annotationsWriter.consumeAnnotationNameChannel(utid, timestamp, AnnotationTextGroupChannelIdentifier.user(utid, channel), AnnotationTextGroupChannelIdentifier.user(utid, group),
				name);
	}

	@Override
	public void annotationTextNameGroup(long timestamp, int taskId, int group, @NonNull String name) throws IOException {
		timestamp = checkTimestamp(timestamp);

		final @NonNull IUniqueThreadID utid = uniqueThreadTracker.map(timestamp, taskId);

		annotationsWriter.consumeAnnotationNameGroup(utid, timestamp, AnnotationTextGroupChannelIdentifier.user(utid, group), name);
	}

	@Override
	public void counter(long timestamp, int core, int taskId, int key, long value) throws IOException {
		timestamp = checkTimestamp(timestamp);

		final @NonNull IUniqueThreadID utid = uniqueThreadTracker.map(timestamp, taskId);

		// A key that was never registered, including ignored or ACTIVITY counters, yields null,
		// and the value is dropped without any warning.
		final @Nullable Pair<@NonNull DeviceType, @NonNull IAnalysisHardwareCounterWriter> pair = counterWritersByKey.get(key);
		if (pair != null) {
			final @NonNull DeviceType deviceType = pair.first;
			final @NonNull IAnalysisHardwareCounterWriter writer = pair.second;

			writer.consumerCounterValue(peReferenceSet.get(deviceType, vmUID, core), timestamp, utid, value);
		}
	}

	@Override
	public void counter(long timestamp, int core, int key, long value) throws IOException {
		timestamp = checkTimestamp(timestamp);

		final @Nullable Pair<@NonNull DeviceType, @NonNull IAnalysisHardwareCounterWriter> pair = counterWritersByKey.get(key);
		if (pair != null) {
			final @NonNull DeviceType deviceType = pair.first;
			final @NonNull IAnalysisHardwareCounterWriter writer = pair.second;

			// Core-wide counter with no task, so the writer is given a null thread.
			writer.consumerCounterValue(peReferenceSet.get(deviceType, vmUID, core), timestamp, null, value);
		}
	}

	/**
	 * Rebased span between the first and latest events. For example, events at earliest+100 and
	 * earliest+600 give 500. The result is 0 before any event.
	 */
	public long getDuration() {
		return lastTimestamp - firstTimestamp;
	}

	public long getMonotonicRawBase() {
		// Timestamps passed to this stream are always based from the earliest global timestamp. Return 0 to ensure that
		// nothing else adds an offset.
		return 0L;
	}

	/**
	 * The rebased time of the most recent event, which is 0 before any event.
	 */
	public long getVmEndTimestamp() {
		return lastTimestamp;
	}

	/**
	 * No VM name is available from this stream.
	 */
	public @Nullable String getVmName() {
		return null;
	}

	public long getVmStartTimestamp() {
		return firstTimestamp;
	}

	@Override
	public void idle(long timestamp, int core, boolean idle) throws IOException {
		timestamp = checkTimestamp(timestamp);

		// Idle events always use the CPU device type. A true flag maps to IDLE and a false flag to
		// ONLINE.
		idleStateWriter.consumeIdleEvent(peReferenceSet.get(DeviceType.CPU, vmUID, core), timestamp, idle ? IdleState.IDLE : IdleState.ONLINE);
	}

	public boolean isAnyTimesSeen() {
		return !first;
	}

	/**
	 * Always reports that application tracing mode is off.
	 */
	public boolean isApplicationTracingMode() {
		return false;
	}

	@Override
	public void schedSwitch(long timestamp, int core, int taskId, int reason) throws IOException {
		timestamp = checkTimestamp(timestamp);

		final @NonNull IUniqueThreadID utid = uniqueThreadTracker.map(timestamp, taskId);

		// The reason value is passed to the scheduler writer unchanged.
		schedulerTraceWriter.consumeSchedSwitch(peReferenceSet.get(DeviceType.CPU, vmUID, core), utid, timestamp, reason);
	}

	@Override
	public void warning(long timestamp, int taskId, @NonNull WarningItem warningItem) throws IOException {
		timestamp = checkTimestamp(timestamp);

		final @NonNull IUniqueThreadID utid = uniqueThreadTracker.map(timestamp, taskId);

		// Each timed warning becomes a red marker, colour 0xFF0000, with the text "title:
		// description". It is then also passed to the warning handler.
		annotationsWriter.consumeAnnotationMarker(utid, timestamp, 0xFF0000, warningItem.getTitle() + ": " + warningItem.getDescription());

		warning(warningItem);
	}

	@Override
	public void warning(@NonNull WarningItem warningItem) throws IOException {
		// Untimed warnings go only to the handler and create no marker.
		warningHandler.accept(warningItem);
	}

	/**
	 * Subtracts the earliest global timestamp from the event time. For example, with earliest 1000
	 * and an event at 1250, the result is 250. On the first call the result also becomes
	 * firstTimestamp. Every call updates lastTimestamp.
	 */
	private long checkTimestamp(long timestamp) {
		timestamp -= earliestGlobalTimestamp;

		// This check runs only when assertions are enabled. Without it, an event older than the
		// previous one lowers lastTimestamp, which shrinks getDuration.
		assert first || lastTimestamp <= timestamp;

		if (first) {
			firstTimestamp = timestamp;
			first = false;
		}
		lastTimestamp = timestamp;
		return timestamp;
	}
}
