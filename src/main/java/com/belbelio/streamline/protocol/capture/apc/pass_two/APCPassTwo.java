/*
 * Runs the second pass over an APC capture: it replays stored frames through per-VM protocol
 * consumers and writes the decoded events to an analysis database directory. The constructor
 * rewrites the cluster information and builds the static counter series. For each VM from the
 * first pass, it also registers a sorted event stream (thread tracking feeding a database writer)
 * and a protocol consumer whose output goes through shared event queues. run() reloads normal and
 * external frames through a reloader, dispatches them, then flushes the queues. close() then
 * closes the external states, the writer streams and the writer factory before writing the
 * collected capture state, so run() must be called before close(). A nested collection hands out
 * unique thread UIDs and groups threads under synthetic process entries, turning each VM's kernel
 * and idle threads into dedicated wrappers.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.analysis.database.api.IAnalysisWriterFactoryV2;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseWriterFactoryV2;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseWriterStateTracker;
import com.belbelio.streamline.analysis.model.DeviceTypeCalculator;
import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.analysis.model.IVirtualMachineProperties;
import com.belbelio.streamline.analysis.model.KernelSymbol;
import com.belbelio.streamline.analysis.model.threads.ExecutablePathMapping;
import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.model.threads.IUniqueProcess;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.analysis.model.topology.ClusterInformationRewriter;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.SpeCaptureRecord;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.common.model.warnings.IWarnings;
import com.belbelio.streamline.jni.common.WarningItem;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.protocol.ProtocolException;
import com.belbelio.streamline.protocol.capture.apc.index.APCFrameAddressWithVmUIDAndTimestamp;
import com.belbelio.streamline.protocol.capture.apc.index.IAPCFrameAddressIndex;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrameLoader;
import com.belbelio.streamline.protocol.capture.apc.pass_one.APCPassOne;
import com.belbelio.streamline.protocol.capture.apc.pass_one.ICookieTracker;
import com.belbelio.streamline.protocol.capture.apc.pass_two.cam.ICAMViewTracker;
import com.belbelio.streamline.protocol.capture.apc.pass_two.event_queue.APCEventQueues;
import com.belbelio.streamline.protocol.capture.apc.protocol.IAPCProtocolVersionPassAdapter;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorPerVirtualMachineProtocolEventConsumer;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorProtocolEventConsumer;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.ExternalProtocolChannel;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.IExternalProtocolDecoder;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.IExternalProtocolPassTwoState;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.IExternalProtocolProvider;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.TimestampMappingExternalProtocolEventStream;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.IPerfDataBufferEventConsumer;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.IPerfDataBufferPassProcessor;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.IPerfProtocolStateTracker;
import com.belbelio.streamline.protocol.capture.apc.protocol.perf.PerfDataBufferPassProcessor;
import com.belbelio.streamline.protocol.capture.apc.time.ITimestampMapper;
import com.belbelio.streamline.protocol.misc.AttachedApkEntries;
import com.belbelio.streamline.protocol.misc.IDeviceNumberToClusterNumber;
import com.belbelio.streamline.protocol.misc.LinuxKAllSymsSymbolToModuleTransform;
import com.belbelio.streamline.protocol.misc.StaticCounterSerieses;
import com.belbelio.streamline.protocol.misc.TaskId;
import com.belbelio.streamline.report.model.VariableReplacer;
import com.belbelio.streamline.report.model.pe.ProcessingElementDescriptor;
import com.belbelio.streamline.report.model.topology.IClustersInfo;
import com.belbelio.streamline.report.model.topology.XmlClustersInfo;
import com.belbelio.streamline.spe.decoders.SpeDecoder;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.Pair;
import com.belbelio.utils.function.IThrowingConsumer;
import com.belbelio.utils.function.IThrowingFunction;
import com.belbelio.utils.function.IThrowingLongFunction;
import com.belbelio.utils.function.Throwing;

import gnu.trove.TCollections;
import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Owns the analysis writer factory from construction onward. If the constructor fails, the factory
 * is closed before the throwable escapes; otherwise the caller must call close() once, after
 * run().
 */
public class APCPassTwo implements Closeable {

	/**
	 * When true, createSortedEventStreamConsumer places a per-VM logger writing events_<vmUID>.log
	 * in front of the database writer. As a false constant, only the non-logging path runs.
	 */
	private static final boolean DEBUG = false;

	protected final @NonNull AnalysisDatabaseWriterStateTracker analysisWriterStateTracker;
	protected final @NonNull ProcessingElementReferenceSet peReferenceSet;
	protected final @NonNull StaticCounterSerieses staticCounterSerieses;

	private final @NonNull IAnalysisWriterFactoryV2 analysisWriterFactory;

	private final @NonNull String captureName;
	private final @NonNull IClustersInfo clusterInfo;
	/**
	 * Every database writer stream, and any debug logger, created per VM. close() closes all of
	 * them in one pass after the external protocol states.
	 */
	private final @NonNull Collection<@NonNull IGatorPassTwoForAnalysisEventStream> databaseWriterEventStreams =
			new ArrayList<>();
	private final long duration;
	private final @NonNull APCEventQueues eventQueues;
	private final @NonNull IExternalProtocolProvider externalProtocolProvider;
	/**
	 * One external protocol state per pass-one VM, filled in the constructor. The state provider
	 * in run() throws AssertionError for a VM UID that is not here.
	 */
	private final @NonNull TLongObjectMap<ExternalProtocolPassTwoState> externalProtocolStates =
			new TLongObjectHashMap<>(10, 0.5F, 0L);
	private final boolean hasApplicationTracingMode;
	/**
	 * The kallsyms symbols of each VM. They are used to derive kernel module ranges for thread
	 * tracking and are handed to the state writer in close().
	 */
	private final @NonNull TLongObjectMap<List<@NonNull KernelSymbol>> kernelSymbolsByVm = new TLongObjectHashMap<>(10, 0.5F, 0L);

	/**
	 * Frame addresses produced once by the frame index in the constructor and replayed by run()
	 * through the reloader.
	 */
	private final @NonNull List<@NonNull APCFrameAddressWithVmUIDAndTimestamp> normalIndex;

	private final @NonNull IGatorProtocolEventConsumer passTwoConsumer;

	private final @NonNull Map<@NonNull ProcessingElementReference, @NonNull ProcessingElementDescriptor>
			processingElementProperties;
	private final @NonNull IAPCProtocolVersionPassAdapter protocolVersionPassAdapter;
	private final @NonNull List<@NonNull ProcessingElementReference> sortedCpuList;
	/**
	 * Shared by all VMs, so unique thread UIDs come from one counter across the whole capture
	 * rather than one per VM.
	 */
	private final @NonNull UniqueThreadsCollection uniqueThreads = new UniqueThreadsCollection();
	/**
	 * Virtual machine properties from pass one, keyed by VM UID and written out with the rest of
	 * the state in close().
	 */
	private final @NonNull TLongObjectMap<IVirtualMachineProperties> vmStatesMap = new TLongObjectHashMap<>(10, 0.5F, 0L);
	private final @NonNull AttachedApkEntries attachedApkEntries;
	/**
	 * For each external channel, the frame addresses that run() passes to the reloader next to the
	 * normal index.
	 */
	private final @NonNull SortedMap<@NonNull ExternalProtocolChannel, @NonNull ExternalAPCFrameAddress @NonNull []>
			timestampedExternalIndex;
	private final boolean isAtraceEnabled;

	/**
	 * Maps each perf attribute key to the VMs whose samples for that key carry a thread id. Only
	 * VMs in application tracing mode contribute. For example, if VM 7 and VM 9 both trace
	 * applications and key 3 has the sample-TID bit with no INHERIT flag in both, the result is
	 * {3: {7, 9}}. If VM 9 is not in tracing mode, the result is {3: {7}}.
	 */
	protected static @NonNull TIntObjectMap<TLongSet> getApplicationCounterAttributabilityByVm(
			@NonNull TLongObjectMap<APCPassOne.APCPassOnePerVmState> passOneVmStates) {
		final TIntObjectMap<TLongSet> result = new TIntObjectHashMap<>(10, 0.5F, 0);
		for (TLongObjectIterator<APCPassOne.APCPassOnePerVmState> vmIt = passOneVmStates.iterator(); vmIt.hasNext(); ) {
			vmIt.advance();
			final long vmUID = vmIt.key();
			final APCPassOne.APCPassOnePerVmState state = vmIt.value();
			if (!state.isApplicationTracingMode()) {
				continue;
			}
			final TIntObjectMap<EventAttribute> attrs = state.getPerfProtocolStateTracker().getAllPerfEventAttributesByKey();
			for (final TIntObjectIterator<EventAttribute> attrsIt = attrs.iterator(); attrsIt.hasNext(); ) {
				attrsIt.advance();
				final int key = attrsIt.key();
				final EventAttribute attr = attrsIt.value();
				final long sampleType = attr.getSampleType();
				// PERF_SAMPLE_TID
				final boolean hasSampleTid = (sampleType & 2L) != 0;
				if (!hasSampleTid) {
					continue;
				}
				// An attribute with INHERIT but without INHERIT_STAT is left out; attributes with
				// neither flag, or with both, are kept.
				if (attr.isFlagSet(EventAttribute.Flags.INHERIT) && !attr.isFlagSet(EventAttribute.Flags.INHERIT_STAT)) {
					continue;
				}

				// The VM set for a key is created on first use, so keys with no qualifying VM
				// never appear in the result.
				TLongSet l = result.get(key);
				if (l == null) {
					l = new TLongHashSet(10, 0.5F, 0L);
					result.put(key, l);
				}
				l.add(vmUID);
			}
		}
		return result;
	}

	/**
	 * Creates the database directory if needed and throws FileNotFoundException when it cannot be
	 * created. It then rewrites the cluster info and sets up counters, the writer factory and
	 * every per-VM consumer. Any throwable raised after the writer factory exists closes the
	 * factory before it is rethrown, with any close failure added as suppressed.
	 */
	public APCPassTwo(@NonNull File dbDirectory, @NonNull String captureName,
			final boolean alwaysSupportMultipleClusterRewrite, final boolean hasApplicationTracingMode, boolean generateSpeSampleLog,
			final boolean filterPerVmEbsCounters,
			final long duration, @NonNull DeviceTypeCalculator deviceTypeCalculator,
			@NonNull Set<@NonNull SpeCaptureRecord> speCaptureRecords, @NonNull List<@NonNull CounterRecord> staticCounterRecords, @NonNull ProcessingElementReferenceSet peReferenceSet,
			@NonNull Map<@NonNull ProcessingElementReference, @NonNull ProcessingElementDescriptor> processingElementProperties,
			@NonNull IClustersInfo originalClusterInfo, @NonNull TLongObjectMap<APCPassOne.APCPassOnePerVmState> passOneVmStates,
			@NonNull IAPCFrameAddressIndex frameIndex, @NonNull IAPCProtocolVersionPassAdapter protocolVersionPassAdapter,
			@NonNull IExternalProtocolProvider externalProtocolProvider, @NonNull IWarnings warnings, @NonNull AttachedApkEntries attachedApkEntries, boolean isAtraceEnabled,
			@NonNull SortedMap<@NonNull ExternalProtocolChannel, @NonNull ExternalAPCFrameAddress @NonNull []>
					timestampedExternalIndex)
			throws IOException {
		// Reassigning the parameter makes the rewriter call, the stored field and all later uses
		// refer to this copy instead of the caller's map.
		processingElementProperties = new HashMap<>(processingElementProperties);

		this.captureName = captureName;
		this.hasApplicationTracingMode = hasApplicationTracingMode;
		this.peReferenceSet = peReferenceSet;
		this.protocolVersionPassAdapter = protocolVersionPassAdapter;
		this.duration = duration;
		this.externalProtocolProvider = externalProtocolProvider;
		this.processingElementProperties = processingElementProperties;
		this.attachedApkEntries = attachedApkEntries;
		this.timestampedExternalIndex = timestampedExternalIndex;
		this.isAtraceEnabled = isAtraceEnabled;
		this.normalIndex = frameIndex.createIndex();

		// isDirectory is also false when the path is an existing file; mkdirs then fails and the
		// exception names the absolute path.
		if (!dbDirectory.isDirectory()) {
			if (!dbDirectory.mkdirs()) {
				throw new FileNotFoundException(dbDirectory.getAbsolutePath());
			}
		}

		// The rewriter writes the cluster information to an output stream for the database
		// directory. It returns the CPUs in sorted order plus the rewritten cluster info, which
		// the cluster mapper and close() both depend on.
		@NonNull
		Pair<@NonNull List<@NonNull ProcessingElementReference>, @NonNull XmlClustersInfo>
				mappedClusterInfo =
				ClusterInformationRewriter
						.write(VariableReplacer.getOutPutStream(dbDirectory), staticCounterRecords, alwaysSupportMultipleClusterRewrite, originalClusterInfo,
								peReferenceSet, processingElementProperties);
		@NonNull final List<@NonNull ProcessingElementReference> sortedCpuList = mappedClusterInfo.first;
		@NonNull final IClustersInfo clusterInfo = mappedClusterInfo.second;

		// Built after the rewrite because the series take the rewritten cluster names.
		staticCounterSerieses = new StaticCounterSerieses(staticCounterRecords, clusterInfo.getClusterNames(), speCaptureRecords);

		final @NonNull IDeviceNumberToClusterNumber clusterMapper;
		// With clusters, a (vmUID, deviceNumber) pair is resolved to its CPU reference, located by
		// a linear search in sortedCpuList, and that position is converted to a cluster index. For
		// example, a CPU at position 2 gives getClusterIndex(2). Without clusters, every CPU maps
		// to cluster 0.
		if (clusterInfo.hasClusters()) {
			clusterMapper = (vmUID, deviceNumber) -> {
				@NonNull ProcessingElementReference peReference = peReferenceSet.get(DeviceType.CPU, vmUID, deviceNumber);
				int index = sortedCpuList.indexOf(peReference);
				assert index >= 0;
				return clusterInfo.getClusterIndex(index);
			};
		} else {
			clusterMapper = (vmUID, deviceNumber) -> 0;
		}

		this.sortedCpuList = sortedCpuList;
		this.clusterInfo = clusterInfo;

		// Computed before the writer factory, which receives it so samples can be attributed to
		// threads per key and VM.
		final TIntObjectMap<TLongSet> countersAttributableByTid = getApplicationCounterAttributabilityByVm(passOneVmStates);

		final @NonNull IntFunction<@Nullable ICounterSeriesKey> staticCounterKeyToSeriesMapper =
				staticCounterSerieses::getStaticCounterRecordByKey;
		final @NonNull Function<@NonNull String, @Nullable ICounterSeriesKey> tracepointCounterMapper =
				staticCounterSerieses::getTracepointCounterSeriesKeyByName;

		// Accumulates capture-wide state (counters, CAM views, warnings, dynamic counter records)
		// until close() writes it out.
		analysisWriterStateTracker = new AnalysisDatabaseWriterStateTracker(dbDirectory, deviceTypeCalculator,
				staticCounterSerieses.getAllStaticCounterSeries(), speCaptureRecords, warnings);
		final AnalysisDatabaseWriterFactoryV2 analysisWriterFactory = new AnalysisDatabaseWriterFactoryV2(analysisWriterStateTracker, peReferenceSet,
				countersAttributableByTid);
		this.analysisWriterFactory = analysisWriterFactory;
		// Filled in the loop below. The queue's resolver reads it at dispatch time, so streams
		// registered after APCEventQueues is built are still found.
		final @NonNull TLongObjectMap<IGatorPassTwoEventStream> passTwoEventStreams =
				new TLongObjectHashMap<>(10, 0.5F, 0L);
		// The resolver maps a VM UID to its sorted event stream; a VM with no registered stream
		// raises AssertionError.
		eventQueues = new APCEventQueues(null, vmUID -> {
			final @Nullable IGatorPassTwoEventStream result = passTwoEventStreams.get(vmUID);
			// Internal error, every VM in the global queue should have a registered event consumer
			if (result == null) {
				throw new AssertionError();
			}
			return result;
		});
		// Everything from here on can fail after the writer factory has been created, so failures
		// are caught to close it.
		try {
			final @NonNull TLongObjectMap<IGatorPerVirtualMachineProtocolEventConsumer> passTwoVmConsumers =
					new TLongObjectHashMap<>();

			// For each pass-one VM, this stores the kernel symbols, sorted event stream, protocol
			// consumer, VM properties and external protocol state under the same VM UID. Later
			// lookups by VM UID rely on all five being present.
			for (TLongObjectIterator<APCPassOne.APCPassOnePerVmState> it = passOneVmStates.iterator(); it.hasNext(); ) {
				it.advance();
				final long vmUID = it.key();
				final APCPassOne.@NonNull APCPassOnePerVmState state = NullChecking.neverNull(it.value());

				final boolean appTracingMode = state.isApplicationTracingMode();
				final long vmEndTimestamp = state.getVirtualMachineProperties().getVmEndTimestamp();
				@NonNull
				final ICookieTracker cookieTracker = state.getCookieTracker();

				final @NonNull List<@NonNull KernelSymbol> kernelSymbols =
						state.getKallsymsTracker().getAllSymbols();
				kernelSymbolsByVm.put(vmUID, kernelSymbols);

				// The same kernel symbol list is used for module ranges in thread tracking and,
				// through kernelSymbolsByVm, for the saved state.
				passTwoEventStreams.put(vmUID, createSortedEventStreamConsumer(generateSpeSampleLog,
						dbDirectory, vmUID, vmEndTimestamp,
						cookieTracker, kernelSymbols, appTracingMode));

				passTwoVmConsumers.put(vmUID, createPerVmProtocolEventConsumer(vmUID,
						state, staticCounterSerieses, clusterMapper, peReferenceSet, staticCounterKeyToSeriesMapper,
						tracepointCounterMapper));

				vmStatesMap.put(vmUID, state.getVirtualMachineProperties());

				// The external state shares this VM's timestamp mapper and perf state tracker with
				// the per-VM protocol consumer.
				final ExternalProtocolPassTwoState externalProtocolPassTwoState =
						new ExternalProtocolPassTwoState(vmUID, state.getTimestampMapper(),
								state.getPerfProtocolStateTracker(), peReferenceSet, staticCounterSerieses);
				externalProtocolStates.put(vmUID, externalProtocolPassTwoState);
			}

			// The top-level consumer that run() hands every normal frame to; it holds the per-VM
			// consumers by VM UID.
			passTwoConsumer = new GatorPassTwoProtocolEventConsumer(passTwoVmConsumers);
		} catch (final Throwable t) {
			try {
				analysisWriterFactory.close();
			} catch (final Throwable t1) {
				t.addSuppressed(t1);
			}
			throw t;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			for (ExternalProtocolPassTwoState eps : externalProtocolStates.valueCollection()) {
				eps.close();
			}
		} finally {
			Throwing.closeAll(databaseWriterEventStreams);
			analysisWriterFactory.close();
		}

		analysisWriterStateTracker.writeState(peReferenceSet, vmStatesMap,
				uniqueThreads.createMap(), this.duration, captureName,
				this.hasApplicationTracingMode, sortedCpuList,
				processingElementProperties, clusterInfo, kernelSymbolsByVm);
	}

	/**
	 * Reflects only the threads allocated so far, so it is complete only after run().
	 */
	public @NonNull TIntSet getIdleUtids() {
		return uniqueThreads.getIdleUtids();
	}

	public @NonNull ProcessingElementReferenceSet getProcessingElementReferenceSet() {
		return peReferenceSet;
	}

	/**
	 * The loader is closed by try-with-resources before flushAll, which drains whatever the queues
	 * still hold once every frame has been dispatched.
	 */
	public void run() throws IOException {
		try (final APCFrameLoader loader = new APCFrameLoader()) {
			// Loads a normal frame's raw bytes and lets the protocol version adapter decode them
			// into the per-VM consumers.
			@NonNull final IThrowingConsumer<@NonNull APCFrameAddress, IOException> frameConsumer = frameAddress -> {
				final byte[] data = loader.load(frameAddress);
				protocolVersionPassAdapter.process(passTwoConsumer, frameAddress, data);
			};

			// External frames go straight to the decoder chosen for their channel instead of
			// through passTwoConsumer.
			@NonNull final IExternalProtocolFrameConsumer externalFrameConsumer = (address, decoder) -> {
				final byte[] data = loader.load(address);
				decoder.process(data);
			};

			// Returns the external state registered for a VM in the constructor; an unknown VM UID
			// raises AssertionError.
			@NonNull final IThrowingLongFunction<@NonNull IExternalProtocolPassTwoState, IOException> stateProvider = vmUID -> {
				final @Nullable IExternalProtocolPassTwoState state = externalProtocolStates.get(vmUID);
				if (state == null) {
					throw new AssertionError();
				}
				return state;
			};

			// Asks the provider for a decoder for a channel, which may be null. The provider is
			// given the state lookup and a factory that, for each VM, wraps that VM's queue in a
			// stream converting timestamps with the VM's mapper.
			@NonNull final IThrowingFunction<@NonNull ExternalProtocolChannel, @Nullable IExternalProtocolDecoder, IOException>
					externalProtocolDecoderProvider = channel ->
					externalProtocolProvider.get(channel, stateProvider, vmUID -> {
						final IExternalProtocolPassTwoState state = stateProvider.apply(vmUID);
						final ITimestampMapper timestampMapper = state.getTimestampMapper();
						return new TimestampMappingExternalProtocolEventStream(timestampMapper,
								eventQueues.getQueueingEventStreamFor(vmUID));
					}, false, isAtraceEnabled);

			// The reloader receives both frame consumers, both indexes and the queues, and
			// performs the actual replay.
			final APCFrameRecordReloader reloader =
					new APCFrameRecordReloader(frameConsumer, externalProtocolDecoderProvider, externalFrameConsumer,
							normalIndex, timestampedExternalIndex, eventQueues);
			reloader.run();
		}

		eventQueues.flushAll();
	}

	/**
	 * Builds one VM's frame-processing chain. A little-endian perf data buffer processor feeds a
	 * pass-two event consumer, which shares the VM's queueing output with the Mali software
	 * counter and kernel tracepoint helpers. The result wraps the chain together with the VM's
	 * timestamp mapper and perf state tracker.
	 */
	private @NonNull IGatorPerVirtualMachineProtocolEventConsumer createPerVmProtocolEventConsumer(long vmUID,
			APCPassOne.@NonNull APCPassOnePerVmState state, @NonNull StaticCounterSerieses staticCounterSerieses,
			@NonNull IDeviceNumberToClusterNumber clusterMapper,
			@NonNull ProcessingElementReferenceSet peReferenceSet,
			@NonNull IntFunction<@Nullable ICounterSeriesKey> staticCounterKeyToSeriesMapper,
			@NonNull Function<@NonNull String, @Nullable ICounterSeriesKey> tracepointCounterMapper)
			throws ProtocolException, IOException {

		// Maps a CPU device number to its cluster's frequency series. Without clusters, every CPU
		// maps to cluster 0 and therefore shares one series.
		final @NonNull IntFunction<@Nullable ICounterSeriesKey> cpuFrequencyTracepointKeyProvider =
				deviceNumber -> {
					int clusterNumber = clusterMapper.map(vmUID, deviceNumber);
					return staticCounterSerieses.getLinuxPowerCpuFreq(clusterNumber);
				};

		// A key counts as SPE when the static counters hold an SPE capture record for it.
		@NonNull final IntPredicate isSpeKey = key ->
				staticCounterSerieses.getSpeCaptureRecordByKey(key) != null;
		@NonNull final ITimestampMapper timestampMapper = state.getTimestampMapper();

		@NonNull final IPerfProtocolStateTracker perfAttributesState = state.getPerfProtocolStateTracker();
		// Events from this VM are queued rather than written directly; the queue passes them to
		// the VM's sorted stream.
		@NonNull final IGatorPassTwoEventStream output = this.eventQueues.getQueueingEventStreamFor(vmUID);

		final @NonNull IMaliUserspaceSoftwareCounters maliUserspaceSoftwareCounters =
				new MaliUserspaceSoftwareCounters(vmUID, staticCounterSerieses, peReferenceSet, output);
		final KernelTracepointProcessor kernelTracepointProcessor =
				new KernelTracepointProcessor(vmUID, output, peReferenceSet);

		// Perf buffers are always decoded as little-endian, whatever the VM.
		final @NonNull IPerfDataBufferPassProcessor perfDataBufferPassProcessor = new PerfDataBufferPassProcessor(
				ByteOrder.LITTLE_ENDIAN, perfAttributesState);

		final boolean allowArbitraryEbsBacktraceSources = false;
		final @NonNull IPerfDataBufferEventConsumer<@NonNull APCFrameAddress> perfDataBufferPassTwoEventConsumer =
				new PerfDataBufferPassTwoEventConsumer(vmUID, state.isApplicationTracingMode(),
						perfAttributesState, timestampMapper, peReferenceSet, staticCounterKeyToSeriesMapper,
						cpuFrequencyTracepointKeyProvider, tracepointCounterMapper,
						maliUserspaceSoftwareCounters,
						kernelTracepointProcessor, isSpeKey, SpeDecoder::decode,
						false, allowArbitraryEbsBacktraceSources, output);

		return new GatorPassTwoPerVirtualMachineProtocolEventConsumer(vmUID, peReferenceSet,
				staticCounterKeyToSeriesMapper, timestampMapper, perfAttributesState, perfDataBufferPassProcessor,
				perfDataBufferPassTwoEventConsumer, output);
	}

	/**
	 * Builds the per-VM sink behind the event queue. A thread tracker uses kernel modules derived
	 * from the symbols and draws UIDs from the shared collection. A database writer stream is
	 * registered for closing in close(). The returned sorted consumer combines the cookie tracker,
	 * the thread tracker and the writer, or the debug logger when DEBUG is set.
	 */
	private @NonNull IGatorPassTwoEventStream createSortedEventStreamConsumer(boolean generateSpeSampleLog,
			@NonNull File dbDirectory, long vmUID,
			long vmEndTimestamp, @NonNull ICookieTracker cookieTracker,
			@NonNull List<@NonNull KernelSymbol> kernelSymbols,
			boolean appTracingMode) throws IOException {
		@NonNull
		final List<LinuxKAllSymsSymbolToModuleTransform.@NonNull ModuleInfo> kernelModules =
				LinuxKAllSymsSymbolToModuleTransform.map(kernelSymbols);
		// Every thread this tracker creates is added to the shared collection when its UID is
		// allocated, so createMap and getIdleUtids see threads from all VMs.
		@NonNull final IUniqueThreadTracker uniqueThreadTracker = new LinuxThreadTracker(vmUID,
				uniqueThreads::allocateUniqueThreadUID,
				kernelModules, this.attachedApkEntries, appTracingMode);

		final @NonNull BiConsumer<@NonNull ICounterSeriesKey, @NonNull CounterRecord>
				dynamicOrAnnotationCounterRecordConsumer = analysisWriterStateTracker::addDynamicOrKernelAnnotationCounterRecord;

		// Adds this VM's UID to each CAM view and track before recording it in the state tracker.
		final @NonNull ICAMViewTracker camViewTracker = new ICAMViewTracker() {
			@Override
			public void camTrack(final int viewUID, final int parentTrack, final int trackUID, @NonNull final String name) {
				analysisWriterStateTracker.trackCAMTrack(vmUID, viewUID, parentTrack, trackUID, name);
			}

			@Override
			public void camView(final int viewUID, @NonNull final String name) {
				analysisWriterStateTracker.trackCAMView(vmUID, viewUID, name);
			}
		};

		@NonNull
		final Consumer<@NonNull WarningItem> warningHandler = analysisWriterStateTracker::warning;

		// The kernel process thread uses thread id -1
		final @NonNull IUniqueThread kernelProcessThread = uniqueThreadTracker.track(-1L,
				new TaskId(0, 0));

		// Writes this VM's events through the shared writer factory. Dynamic or annotation counter
		// records, CAM definitions and warnings go to the state tracker instead.
		@NonNull
		final IGatorPassTwoForAnalysisEventStream databaseWriterEventStream =
				new GatorPassTwoForAnalysisEventStreamDatabaseWriter(vmUID, vmEndTimestamp,
						generateSpeSampleLog,
						peReferenceSet,
						kernelProcessThread,
						dynamicOrAnnotationCounterRecordConsumer,
						// CAM
						camViewTracker,
						//  Warnings
						warningHandler,
						analysisWriterFactory);
		// Registered before returning so close() closes it on either path.
		databaseWriterEventStreams.add(databaseWriterEventStream);
		if (!DEBUG) {
			return new GatorPassTwoSortedEventStreamConsumer(cookieTracker, uniqueThreadTracker,
					databaseWriterEventStream);
		}
		// The event log, one a VM, is closed with the writer streams.
		final @NonNull GatorPassTwoForAnalysisEventStreamLogger logger = new GatorPassTwoForAnalysisEventStreamLogger(vmUID,
				new PrintStream(new File(dbDirectory, "events_" + vmUID + ".log"), StandardCharsets.UTF_8),
				databaseWriterEventStream);
		// The logger wraps the writer stream and is closed with it in close().
		databaseWriterEventStreams.add(logger);
		return new GatorPassTwoSortedEventStreamConsumer(cookieTracker, uniqueThreadTracker, logger);
	}

	/**
	 * Keeps every allocated thread in allocation order and one counter, starting at 1. The counter
	 * supplies thread UIDs, a replacement UID for a kernel wrapper and the UID of every process
	 * wrapper built in createMap.
	 */
	protected static final class UniqueThreadsCollection {

		/**
		 * Presents an idle or kernel thread as a process thread of its own. It has a fixed name,
		 * executable path and original id (0 for idle, -1 for kernel) and no memory mappings.
		 * Timestamps and the VM UID come from the wrapped thread.
		 */
		private static @NonNull IUniqueThread wrapMagicThread(@NonNull IUniqueThread thread, boolean idle, int uid) {
			return new IUniqueThread() {

				@Override
				public @Nullable ExecutablePathMapping findMMapping(final long address) {
					return null;
				}

				@Override
				public long getEarliestSeenTimestamp() {
					return thread.getEarliestSeenTimestamp();
				}

				@Override
				public @Nullable Long getEndTimestamp() {
					return thread.getEndTimestamp();
				}

				@Override
				public @Nullable IExecutablePath getExecutablePath() {
					return idle ? IExecutablePath.IDLE : IExecutablePath.KERNEL;
				}

				@Override
				public long getLastSeenTimestamp() {
					return thread.getLastSeenTimestamp();
				}

				public @NonNull List<@NonNull ExecutablePathMapping> getMMaps() {
					return Collections.emptyList();
				}

				@Override
				public @Nullable String getName() {
					return idle ? "idle" : "kernel";
				}

				@Override
				public int getOriginalID() {
					return idle ? 0 : -1;
				}

				@Override
				public @Nullable IUniqueThread getProcessThread() {
					// Each wrapper is its own process thread, so createMap can key its set by the
					// wrapper.
					return this;
				}

				@Override
				public @Nullable Long getStartTimestamp() {
					return thread.getStartTimestamp();
				}

				@Override
				public int getUID() {
					return uid;
				}

				@Override
				public long getVmUID() {
					return thread.getVmUID();
				}

				@Override
				public boolean isIdle() {
					return idle;
				}

				@Override
				public boolean isIgnored() {
					return false;
				}

				@Override
				public boolean isKernel() {
					return !idle;
				}

				public boolean isProcessThread() {
					return true;
				}
			};
		}

		private final @NonNull List<@NonNull IUniqueThread> threads = new ArrayList<>();
		private int uniqueThreadUIDCounter = 1;

		public UniqueThreadsCollection() {
		}

		/**
		 * Returns the value before incrementing, so the first thread gets 1, the next 2, and so
		 * on.
		 */
		public int allocateUniqueThreadUID(@NonNull IUniqueThread uniqueThread) {
			threads.add(uniqueThread);
			return uniqueThreadUIDCounter++;
		}

		/**
		 * Groups threads by their process thread, then reworks each VM's kernel process and idle
		 * thread. The idle thread gets its own wrapper in a set containing only itself. The kernel
		 * process thread is replaced by a kernel wrapper whose set keeps the remaining kernel
		 * threads. Finally, every key is wrapped as a process with a newly allocated UID.
		 */
		public @NonNull Map<@NonNull IUniqueProcess, @NonNull Set<@NonNull IUniqueThread>> createMap() {
			@NonNull
			final Map<@NonNull IUniqueThread, @NonNull Set<@NonNull IUniqueThread>> mapProcessThreadToThreads =
					new HashMap<>();
			@NonNull
			final TLongObjectMap<Pair<@Nullable IUniqueThread, @Nullable IUniqueThread>>
					kernelProcessAndIdleThreadByVm =
					new TLongObjectHashMap<>();
			for (IUniqueThread thread : this.threads) {
				@NonNull
				final IUniqueThread processThread = NullChecking.neverNullOr(thread.getProcessThread(), thread);
				@NonNull
				final Set<@NonNull IUniqueThread> set = mapProcessThreadToThreads.computeIfAbsent(processThread,
						ignored -> new HashSet<>());
				set.add(thread);

				// Tracks one kernel process and one idle thread per VM; when several qualify, the
				// last one in allocation order wins.
				final @Nullable Pair<@Nullable IUniqueThread, @Nullable IUniqueThread> currentPair = kernelProcessAndIdleThreadByVm.get(thread.getVmUID());
				IUniqueThread kernelProcess = currentPair != null ? currentPair.first : null;
				IUniqueThread idleThread = currentPair != null ? currentPair.second : null;
				if (thread.isIdle()) {
					idleThread = thread;
				}
				if (processThread.isKernel()) {
					kernelProcess = processThread;
				}

				kernelProcessAndIdleThreadByVm.put(thread.getVmUID(), new Pair<>(kernelProcess, idleThread));
			}


			for (TLongObjectIterator<Pair<@Nullable IUniqueThread, @Nullable IUniqueThread>> it =
				 kernelProcessAndIdleThreadByVm.iterator(); it.hasNext(); ) {
				it.advance();

				final @Nullable Pair<@Nullable IUniqueThread, @Nullable IUniqueThread> currentPair = it.value();
				final IUniqueThread kernelProcess = currentPair != null ? currentPair.first : null;
				final IUniqueThread idleThread = currentPair != null ? currentPair.second : null;

				// A VM without a kernel process is left as grouped, even if it has an idle thread.
				if (kernelProcess != null) {
					final @Nullable Set<@NonNull IUniqueThread> kernelThreads = mapProcessThreadToThreads.remove(kernelProcess);
					assert kernelThreads != null;
					if (idleThread != null) {
						kernelThreads.remove(idleThread);
						final @NonNull IUniqueThread wrappedIdleThread = wrapMagicThread(idleThread, true,
								idleThread.getUID());
						mapProcessThreadToThreads.put(wrappedIdleThread,
								new HashSet<>(Arrays.asList(wrappedIdleThread)));
					}
					// If the idle thread and the kernel process share a UID, the kernel wrapper
					// takes a fresh one. For example, if both have UID 1 and the counter is at 5,
					// the idle wrapper keeps 1 and the kernel wrapper gets 5.
					final int kernelUID = (idleThread != null && idleThread.getUID() == kernelProcess.getUID()) ?
							uniqueThreadUIDCounter++ : kernelProcess.getUID();
					final @NonNull IUniqueThread wrappedKernelThread = wrapMagicThread(kernelProcess, false,
							kernelUID);
					// The kernel wrapper's set holds the remaining kernel threads, with the
					// wrapper itself in place of the kernel process thread.
					kernelThreads.remove(kernelProcess);
					kernelThreads.add(wrappedKernelThread);
					mapProcessThreadToThreads.put(wrappedKernelThread, kernelThreads);
				}

			}

			// Create new unique process
			@NonNull final Map<@NonNull IUniqueProcess, @NonNull Set<@NonNull IUniqueThread>> result =
					new HashMap<>();
			// Each call allocates new process UIDs, so calling createMap twice gives different
			// UIDs and advances the shared counter.
			mapProcessThreadToThreads.forEach((processThread, threads) -> {
				@NonNull final IUniqueProcess process = wrapProcessThread(processThread);
				result.put(process, threads);
			});

			// Only the outer map is unmodifiable; the thread sets inside it are plain HashSets.
			return Collections.unmodifiableMap(result);
		}

		/**
		 * Collects the UIDs of idle threads that are not ignored, from the raw tracked threads
		 * rather than any wrappers. -1 is the set's no-entry value.
		 */
		public @NonNull TIntSet getIdleUtids() {
			@NonNull
			final TIntSet idleUtids = new TIntHashSet(10, 0.5F, -1);
			threads.forEach(t -> {
				if (t.isIdle()) {
					if (!t.isIgnored()) {
						idleUtids.add(t.getUID());
					}
				}
			});

			return TCollections.unmodifiableSet(idleUtids);
		}

		/**
		 * Creates a process view of a process thread with a newly allocated UID and no process
		 * thread of its own. Every other property is read from the process thread on each call.
		 */
		private @NonNull IUniqueProcess wrapProcessThread(@NonNull IUniqueThread processThread) {
			final int uid = uniqueThreadUIDCounter++;
			return new IUniqueProcess() {

				@Override
				public long getEarliestSeenTimestamp() {
					return processThread.getEarliestSeenTimestamp();
				}

				@Override
				public @Nullable Long getEndTimestamp() {
					return processThread.getEndTimestamp();
				}

				@Override
				public @Nullable IExecutablePath getExecutablePath() {
					return processThread.getExecutablePath();
				}

				@Override
				public long getLastSeenTimestamp() {
					return processThread.getLastSeenTimestamp();
				}

				@Override
				public int getOriginalID() {
					return processThread.getOriginalID();
				}

				@Override
				public @Nullable IUniqueThread getProcessThread() {
					return null;
				}

				@Override
				public @Nullable Long getStartTimestamp() {
					return processThread.getStartTimestamp();
				}

				@Override
				public int getUID() {
					return uid;
				}

				@Override
				public long getVmUID() {
					return processThread.getVmUID();
				}

				@Override
				public boolean isIgnored() {
					return processThread.isIgnored();
				}

			};
		}

	}

}
