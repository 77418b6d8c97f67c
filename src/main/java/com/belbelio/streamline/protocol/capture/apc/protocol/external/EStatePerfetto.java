package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.protocol.capture.apc.pass_two.warnings.WarningsFactory;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.utils.NullChecking;

import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;

import org.eclipse.jdt.annotation.NonNull;

import perfetto.protos.GpuRenderStageEventOuterClass.GpuRenderStageEvent;
import perfetto.protos.GpuRenderStageEventOuterClass.InternedGpuRenderStageSpecification;
import perfetto.protos.GpuRenderStageEventOuterClass.InternedGraphicsContext;
import perfetto.protos.InternedDataOuterClass.InternedData;
import perfetto.protos.TracePacketOuterClass.TracePacket;

/**
 * Implements the Perfetto protobuf decoding protocol.
 * <p>
 * The PERFETTO protocol is one of several external data imports whose responsibility is to
 * decode protobuf messages in order to then inject this decoded data into an analysis engine. This
 * protocol is only responsible for parsing Mali GPU activity details and forwarding them, ordered
 * by timestamp, to the CAM engine.
 */
public class EStatePerfetto implements IExternalProtocolDecoder {
    /** PERFETTO protocol identifier */
    public static final String PROTOCOL = "PERFETTO";

    /**
     * Shared by the view, every track and every job this decoder emits.
     */
    private static final int VIEW_ID = 20220613;
    /**
     * Enumeration of categories that will be used to describe the multiple
     * different queue types available in Mali GPUs.
     */
    private enum QueueCategory {
        NON_FRAGMENT("Non-fragment"),
        FRAGMENT("Fragment"),
        COMPUTE("Compute"),
        UNKNOWN("Unknown");

        private String value;

        QueueCategory(String value) { this.value = value; }
        public String getValue() { return value; }
    }
    /**
     * Enumeration of the graphics APIs a context may use.
     */
    private enum ContextApiType {
        UNKNOWN,
        OPEN_GL,
        VULKAN,
        OPEN_CL;

        public static @NonNull ContextApiType fromPerfettoType(
                InternedGraphicsContext ctx) {
            if (ctx.hasApi()) {
                switch (ctx.getApi()) {
                case OPEN_GL:
                    return OPEN_GL;
                case VULKAN:
                    return VULKAN;
                case OPEN_CL:
                    return OPEN_CL;
                default:
                case UNDEFINED:
                    return UNKNOWN;
                }
            }

            return UNKNOWN;
        }
    }
    /**
     * Defines a default job colour for styling the Mali Timeline Annotations.
     */
    private static final @NonNull AnnotationColour DEFAULT_COLOUR = new AnnotationColour();
    /**
     * Constant to demarcate a GPU job having no dependencies from another job.
     */
    private static final int NO_DEPENDENCIES = -1;
    /**
     * The same as {@link EStatePerfetto#NO_DEPENDENCIES} but specifically represented
     * in the array encoding within the job description.
     */
    private static final int @NonNull[] NO_DEPENDENCIES_ARRAY = new int @NonNull[0];
    /**
     * The default duration of the annotation describing a GPU event, used when
     * the event doesn't specify one.
     */
    private static final long DEFAULT_DURATION = 10;
    /** Prefix of the FBO resource identifier on the timeline track */
    private static final String FBO_PREFIX = "FBO";
    /** Prefix of the render pass resource identifier in the timeline track */
    private static final String RP_PREFIX = "Render Pass";
    /** The OpenCL device identifier prefix */
    private static final String CL_DEVICE_PREFIX = "CL Device ID";
    /** The OpenCL command queue resource identifier */
    private static final String CL_COMMAND_QUEUE_PREFIX = "CL Command Queue";
    /** The protobuf tag of the encapsulating {@link TracePacket} */
    private static final byte PROTOBUF_TRACE_PACKET_TAG = 0x0a;

    // Input stream management for protocol state
    private final @NonNull IExternalProtocolEventStream eventStream;
    private final @NonNull TrackHierarchyManager hierarchyManager;
    private final @NonNull BufferSequenceInputStream bufferStream;

    // Event re-ordering and relationship resolution abstraction
    private final @NonNull MaliEventDependencyTracker dependencyTracker;
    private final @NonNull EventReorderBuffer reorderBuffer;

    // We use this flag to warn users if the trace data didn't contain any GPU data
    private boolean hasAnyGpuData=false;

    /**
     * Creates a new PERFETTO protocol decoder. This will be used primarily during
     * the importing and resolution of binary data into a consumable format.
     *
     * @param eventStream The {@link IExternalProtocolEventStream} onto which view
     *                    data should be inserted.
     */
    public EStatePerfetto(@NonNull IExternalProtocolEventStream eventStream) {
        this.eventStream = eventStream;
        this.hierarchyManager = new TrackHierarchyManager(eventStream);
        this.bufferStream = new BufferSequenceInputStream();
        this.dependencyTracker = new MaliEventDependencyTracker(100_000_000, 10);
        // Holds up to 16 packets, so an event is sorted correctly only if it arrives within that
        // many packets of its timestamp position.
        this.reorderBuffer = new EventReorderBuffer(16, this::parseRenderStageEvent);
    }

    @Override
    public void process(byte @NonNull [] data) throws IOException {
        // There's no guarantee that the source will be sending data in an aligned format, so
        // we'll keep appending it to the potentially large intermediary buffer
        bufferStream.appendBuffer(data);

        while (bufferStream.available() > 0) {
            // The mark sits on the tag byte so that a packet that is not yet fully buffered can be
            // rewound and read again once more data is appended.
            bufferStream.mark(-1);

            int tagByte = bufferStream.read();

            // Every top-level Trace field read here is expected to be field 1 with wire type 2
            // (length-delimited), which encodes as the tag byte (1 << 3) | 2 = 0x0a.
            if (tagByte != PROTOBUF_TRACE_PACKET_TAG) {
                // -1 means the buffer is exhausted at a packet boundary; rewinding keeps the
                // position for the next call.
                if (tagByte == -1) {
                    // If the tag doesn't exist, we'll refrain from parsing
                    // this data. We'll expect to receive data again
                    // later to proceed further.
                    bufferStream.reset();
                    return;
                } else {
                    // Any other byte means the stream cannot be realigned to a packet boundary, so
                    // the whole buffered data is dropped, not only the bad byte.
                    CommonPlugin.warning("Perfetto data stream is corrupt and will be ignored.");
                    bufferStream.clearBuffers();
                    return;
                }
            }

            // The length variable that follows the tag will tell us the size of this message;
            // continue reading until we run out of data
            final long length = readVarint(bufferStream);

            // available() counts from after the length varint, so a length of 300 needs 300 more
            // buffered bytes before anything is consumed.
            if (length < 0 || bufferStream.available() < length) {
                // Reset to the marked position for the next processing
                // request.
                bufferStream.reset();
                return;
            }

            // The buffer contains a full message; skip the tag byte and leave the
            // length field for the delimited parser to read along with the
            // trace packet itself.
            bufferStream.reset();
            bufferStream.read();

            final TracePacket packet = TracePacket.parseDelimitedFrom(bufferStream);
            parsePacket(NullChecking.neverNull(packet));
        }
    }

    /**
     * Will parse a parent packet containing a Mali Event Annotation. This may
     * explore into the Event details or contain a reference to Interned data
     * which must first be parsed, according to the protocol.
     * <p>
     * GPU events are queued in a re-order buffer and passed on to the CAM
     * engine in timestamp order.
     *
     * @param packet The packet message parsed from the protobuf stream
     * @throws IOException
     */
    private void parsePacket(@NonNull TracePacket packet) throws IOException {
        if (packet.hasInternedData()) {
            parseInternedData(packet.getInternedData());
            // Interned data on its own is enough to suppress the missing-data warning in close.
            hasAnyGpuData=true;
        }
        if (packet.hasGpuRenderStageEvent()) {
            // Render stage events are not emitted here. The reorder buffer calls
            // parseRenderStageEvent once more than 16 packets are pending, or when close flushes
            // it.
            reorderBuffer.queueEvent(packet);
            hasAnyGpuData=true;
        }
    }

    /**
     * Receives packets from the reorder buffer in ascending timestamp order within the 16-packet
     * window.
     */
    private void parseRenderStageEvent(TracePacket packet) throws IOException {
        final long timestamp = packet.getTimestamp();
        final GpuRenderStageEvent event = packet.getGpuRenderStageEvent();
        // Events without a GPU ID are placed under device 0.
        int gpuId = 0;

        if (event.hasGpuId()) {
            gpuId = event.getGpuId();
        }

        long duration = DEFAULT_DURATION;
        if (event.hasDuration()) {
            duration = event.getDuration();
        }

        final long queueId = event.getHwQueueIid();
        final long contextId = event.getContext();

        // Contexts that have not been interned read as UNKNOWN, so their resources use the FBO
        // prefix.
        ContextApiType apiType = hierarchyManager.getApiTypeForContext(contextId);

        @NonNull String jobName = String.format("Submission: %d", event.getSubmissionId());
        // FBO and Device Resources
        if (event.hasRenderTargetHandle()) {
            String prefix = FBO_PREFIX;
            if (apiType == ContextApiType.OPEN_CL) {
                prefix = CL_DEVICE_PREFIX;
            }

            // For example, "Submission: 5\nFBO: 3", or "CL Device ID: 3" for an OpenCL context.
            jobName += String.format("\n%s: %d", prefix, event.getRenderTargetHandle());
        }

        // Render pass and CL queue resources
        if (event.hasRenderPassHandle() && event.getRenderPassHandle() != 0) {
            jobName += String.format("\n%s: 0x%08X", RP_PREFIX, event.getRenderPassHandle());
        }

        if (apiType == ContextApiType.OPEN_CL && event.hasCommandBufferHandle()) {
            jobName += String.format("\n%s: %d", CL_COMMAND_QUEUE_PREFIX, event.getCommandBufferHandle());
        }

        // The tracker's long result is narrowed to int, and NO_DEPENDENCIES (-1) means the job has
        // no predecessor.
        final int previousJob = (int)dependencyTracker.trackEvent(timestamp, event);
        final int[] allDependencies;

        if (previousJob != NO_DEPENDENCIES) {
            allDependencies = new int[] { previousJob };
        } else {
            allDependencies = NO_DEPENDENCIES_ARRAY;
        }

        // Only the low 32 bits of the event ID are kept as the job ID.
        int jobId = (int)event.getEventId();
        // This may emit the view and the device, PID, context and queue tracks, so they all exist
        // before the job that refers to them.
        final int trackId = hierarchyManager.getTrackId(gpuId, contextId, queueId);

        // Once the various job details have been resolved, emit the job; this should
        // mean the upper-layers don't need to worry at all about how GPU jobs are related.
        eventStream.camJob(
                VIEW_ID,
                ClockSource.MONOTONIC_RAW,
                timestamp,
                duration,
                trackId,
                jobId,
                jobName,
                DEFAULT_COLOUR,
                previousJob,
                allDependencies
        );
    }

    private void parseInternedData(InternedData data) {
        // First of all, build a table of the available graphics contexts, ensuring that
        // we note if any are OpenCL.
        for (InternedGraphicsContext ctx : data.getGraphicsContextsList()) {
            // Contexts are recorded before queue specifications, and a repeated iid replaces the
            // earlier definition.
            hierarchyManager.defineGraphicsContext(ctx.getIid(), ctx);
        }

        for (InternedGpuRenderStageSpecification spec : data.getGpuSpecificationsList()) {
            final @NonNull QueueCategory queueType;

            // The category is checked before the name, so a compute-category specification named
            // "fragment" still maps to COMPUTE.
            if (InternedGpuRenderStageSpecification.RenderStageCategory.COMPUTE.equals(spec.getCategory())) {
                // Compute queues are identified by their category rather than their name.
                queueType = QueueCategory.COMPUTE;
            } else {
                // Names match exactly and are case-sensitive. "vertex" and "non-fragment" share
                // the non-fragment track offset.
                switch (spec.getName()) {
                case "fragment":
                    queueType = QueueCategory.FRAGMENT;
                    break;
                case "vertex":
                case "non-fragment":
                    queueType = QueueCategory.NON_FRAGMENT;
                    break;
                default:
                    queueType = QueueCategory.UNKNOWN;
                }
            }

            // A later definition of the same iid replaces the earlier one, but a queue track that
            // was already created keeps its name and ID.
            hierarchyManager.defineGpuQueue(spec.getIid(), queueType);
        }
    }

    /**
     * Will read caller data stream to determine the size of the protocol buffers
     * packet.
     *
     * @param in The input stream
     * @return A {@link TracePacket} size, or <code>-1</code> if the stream ran
     *         out of available data
     * @throws IOException
     */
    private static long readVarint(InputStream in) throws IOException {
        // Base-128 varint, low 7 bits first, with the high bit of each byte marking a
        // continuation. For example, bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 44 + 256 = 300.
        long value = 0;
        int i = 0;
        int b;

        while (true) {
            // A varint split across appended buffers yields -1, so the caller rewinds instead of
            // using a partial length.
            if (in.available() < 1) {
                return -1;
            }

            b = in.read();
            if (b == -1) {
                return value;
            }

            value |= (b & 0x7F) << i;
            if ((b & 0x80) == 0) {
                break;
            }
            i += 7;
        }

        return value;
    }

    @Override
    public void close() throws IOException {
        // Pending events are emitted before the missing-data check.
        reorderBuffer.flushAllEvents();

        if (!hasAnyGpuData) {
            eventStream.warning(WarningsFactory.missingMaliTimelineData());
        }
    }

    @Override
    public boolean reorderable() {
        // Re-ordering is handled internally by the re-order buffer
        return false;
    }

    /**
     * Describes the API and the owning PID of an interned graphics context
     * from the protobuf stream.
     */
    private static class ContextState {
        public final @NonNull ContextApiType api;
        public final int pid;

        public ContextState(@NonNull ContextApiType api, int pid) {
            this.api = api;
            this.pid = pid;
        }
    }

    /**
     * The {@link TrackHierarchyManager} is tasked with the construction of the
     * track hierarchy in the CAM data model.
     * <p>
     * Tracks are nested in the following way:
     * <UL>
     * <LI>Device N</LI>
     * <LI>Per-Device -> PID N</LI>
     * <LI>Per-PID -> Context N</LI>
     * <LI>Per-Context -> Queue tracks, placed at offsets from the context track</LI>
     * </UL>
     * <p>
     * Access by (and only by) {@link EStatePerfetto}
     */
    private static class TrackHierarchyManager {
        /**
         * This is the top-level group encapsulating all Mali devices.
         */
        private static final @NonNull String VIEW_NAME = "Mali Timeline";
        private static final @NonNull String DEVICE_PREFIX = "Device";
        private static final @NonNull String PID_PREFIX = "PID";
        private static final @NonNull String CONTEXT_PREFIX = "Context";

        /**
         * Number of track IDs reserved after each context track for its
         * queue tracks.
         */
        private static final int CONTEXT_RESERVED_TRACKS=0x10;

        private final @NonNull IExternalProtocolEventStream eventStream;

        /**
         * We maintain a set of keys to resolve different tracks such as Device
         * IDs, PID, Contexts, etc, in order to map them against their
         * corresponding track IDs.
         */
        private static class TrackKey {
            int gpuId;
            int pid;
            long contextId;
            long queueId;

            // Levels of the hierarchy below the track's own level are set to -1
            TrackKey(int gpuId) {
                // The -1 fields keep keys for different levels distinct, e.g. device (0,-1,-1,-1)
                // never equals PID (0,0,-1,-1).
                this(gpuId, -1, -1, -1);
            }

            TrackKey(int gpuId, int pid) {
                this(gpuId, pid, -1, -1);
            }

            TrackKey(int gpuId, int pid, long contextId) {
                this(gpuId, pid, contextId, -1);
            }

            TrackKey(int gpuId, int pid, long contextId, long queueId) {
                this.gpuId = gpuId;
                this.pid = pid;
                this.contextId = contextId;
                this.queueId = queueId;
            }

            @Override
            public int hashCode() {
                // Hash and equals both use all four fields, as HashMap lookup in keyToTrackIdTable
                // requires.
                return Objects.hash(contextId, gpuId, pid, queueId);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj)
                    return true;

                if (obj == null)
                    return false;

                if (getClass() != obj.getClass())
                    return false;

                TrackKey other = (TrackKey) obj;

                if (this.contextId != other.contextId ||
                        this.gpuId != other.gpuId ||
                        this.pid != other.pid ||
                        this.queueId != other.queueId)
                    return false;
                return true;
            }
        }

        /* Whether the View was generated already */
        private boolean viewEmitted = false;
        /* Next free queue track offset for each context track */
        private Map<@NonNull Integer,@NonNull Integer> mapOfContextTrackCounters = new HashMap<>();

        // All of these variables are used as part of some calculation to generate the next available
        // sequential track ID. For more details, refer to the description above.
        /* Map of queue IDs to type for mapping the Track ID later on */
        private final @NonNull Map<@NonNull Long, @NonNull QueueCategory> gpuQueueDefinitionTable = new HashMap<>();
        /* Maps each context ID to its corresponding {@link ContextState} */
        private final @NonNull TLongObjectHashMap<ContextState> contextIdToStateTable;
        /* Each tuple can be mapped back to the corresponding track ID */
        private final @NonNull Map<@NonNull TrackKey, Integer> keyToTrackIdTable;
        /* Value to keep track of the next available Track ID */
        private int trackIdCounter;

        public TrackHierarchyManager(@NonNull IExternalProtocolEventStream eventStream) {
            this.eventStream = eventStream;
            this.keyToTrackIdTable = new HashMap<>();
            // Arguments are initial capacity, load factor and the no-entry key -1; get returns
            // null for absent contexts.
            this.contextIdToStateTable = new TLongObjectHashMap<>(
                    10, 0.5f, -1);
        }

        public void defineGpuQueue(long id, @NonNull QueueCategory type) {
            gpuQueueDefinitionTable.put(id, type);
        }

        public void defineGraphicsContext(long id, InternedGraphicsContext ctx) {
            ContextState state = new ContextState(
                    ContextApiType.fromPerfettoType(ctx),
                    ctx.getPid());

            contextIdToStateTable.put(id, state);
        }

        public @NonNull ContextApiType getApiTypeForContext(long contextId) {
            ContextState value = contextIdToStateTable.get(contextId);
            return value == null ? ContextApiType.UNKNOWN : value.api;
        }

        public @NonNull QueueCategory getQueueForId(long queueHwId) {
            return gpuQueueDefinitionTable.getOrDefault(queueHwId, QueueCategory.UNKNOWN);
        }

        public int getTrackId(int gpuId, long contextId, long queueId)
                throws IOException {
            return getOrCreateQueueTrack(gpuId, contextId, queueId);
        }

        private int getOrCreateQueueTrack(int gpuId, long contextId, long queueId)
                throws IOException {
            ContextState state = contextIdToStateTable.get(contextId);
            // The PID comes from the interned context (0 if never interned, as for an unset PID),
            // so its track nests under that PID's group.
            int pid = state == null ? 0 : state.pid;
            TrackKey key = new TrackKey(gpuId, pid, contextId, queueId);
            Integer id = keyToTrackIdTable.get(key);

            if (id == null) {
                // Track ID unallocated for this queue; allocate a new one
                // and determine whereabouts in the hierarchical tree it belongs
                int parentId = getOrCreateContextTrack(gpuId, pid, contextId);
                String trackName;

                QueueCategory queueType = getQueueForId(queueId);

                if (queueType == QueueCategory.UNKNOWN) {
                    // Track IDs are cached per key, so this warning is raised once per new
                    // device/PID/context/queue combination.
                    eventStream.warning(WarningsFactory.unknownMaliTimelineQueue(queueId));
                    trackName = "Queue 0x" + Long.toHexString(queueId);

                } else {
                    trackName = String.format("%s Queue", queueType.getValue());
                }

                // Non-fragment and fragment queues are placed at a fixed offset
                // from their context track; any other queue takes the next free
                // offset for that context.
                if (queueType == QueueCategory.NON_FRAGMENT) {
                    // Fixed offsets: with a context track at 2, non-fragment is 3 and fragment is
                    // 4.
                    id = parentId + 1;

                } else if (queueType == QueueCategory.FRAGMENT) {
                    id = parentId + 2;

                } else {
                    // Compute and all other queues get allocated with
                    // automatic increments
                    Integer counter = 0;

                    // The entry was set to 3 by getOrCreateContextTrack above. The first compute
                    // or unknown queue under a context at 2 gets 5, the next 6.
                    counter = NullChecking.neverNull(mapOfContextTrackCounters.get(parentId));
                    id = parentId+counter;
                    ++counter;

                    mapOfContextTrackCounters.put(parentId, counter);
                }

                eventStream.camTrack(
                        VIEW_ID,
                        parentId,
                        id,
                        trackName
                );

                // Later events with the same key reuse this ID without emitting another track.
                keyToTrackIdTable.put(key, id);
            }

            return id;
        }

        private int getOrCreateContextTrack(int gpuId, int pid, long contextId)
                throws IOException {
            TrackKey key = new TrackKey(gpuId, pid, contextId);
            Integer id = keyToTrackIdTable.get(key);

            if (id == null) {
                // Do we have the parent PID already mapped to a track? If not, allocate this
                // and associate the ID with this PID.
                int parentId = getOrCreatePidTrack(gpuId, pid);

                // The parent PID and device tracks are allocated by the call above first, so they
                // take lower IDs than this context.
                id = trackIdCounter++;
                trackIdCounter += CONTEXT_RESERVED_TRACKS;

                // Offsets 1 and 2 are taken by the non-fragment and fragment
                // queues, so other queues start at offset 3
                mapOfContextTrackCounters.put(id, 3);

                eventStream.camTrack(
                        VIEW_ID,
                        parentId,
                        id,
                        String.format("%s 0x%08X", CONTEXT_PREFIX, contextId)
                );

                keyToTrackIdTable.put(key, id);
            }

            return id;
        }

        private int getOrCreatePidTrack(int gpuId, int pid)
                throws IOException {
            // Do we have a PID group already mapped to a track? If not, allocate this
            // and associate the ID with this GPU Device ID.
            TrackKey key = new TrackKey(gpuId, pid);
            Integer id = keyToTrackIdTable.get(key);

            if (id == null) {
                // First, we'll need to ensure that the device ID track exists; we'll need
                // to parent our PID track under it!
                int parentId = getOrCreateDeviceTrack(gpuId);
                id = trackIdCounter++;

                eventStream.camTrack(
                        VIEW_ID,
                        parentId,
                        id,
                        String.format("%s %d", PID_PREFIX, pid)
                );

                keyToTrackIdTable.put(key, id);
            }

            return id;
        }

        private int getOrCreateDeviceTrack(int gpuId)
                throws IOException {
            // Generate the "Mali Timeline" root node; everything Mali associated will
            // get nested into this view
            if (!viewEmitted) {
                // The view is emitted exactly once, before the first device track that lives in
                // it.
                eventStream.camView(
                        VIEW_ID,
                        VIEW_NAME
                );

                viewEmitted=true;
            }

            TrackKey key = new TrackKey(gpuId);
            Integer id = keyToTrackIdTable.get(key);

            // Make sure this Device ID track is allocated in the hierarchical
            // data model
            if (id == null) {
                id = trackIdCounter++;

                eventStream.camTrack(
                        VIEW_ID,
                        -1,
                        id,
                        String.format("%s %d", DEVICE_PREFIX, gpuId)
                );

                keyToTrackIdTable.put(key, id);
            }

            return id;
        }
    }

    /**
     * Since the events can arrive out of order, we'll need to re-order them,
     * otherwise it may result in dependent events being decoded before their
     * source events.
     *
     * Objects of this class queue and re-order events based on timestamp
     */
    private static class EventReorderBuffer {
        private final int bufferSize;
        private final @NonNull PriorityQueue<@NonNull TracePacket> packetQueue;
        private final @NonNull EventConsumer consumer;

        public EventReorderBuffer(int bufferSize, @NonNull EventConsumer consumer) {
            this.bufferSize = bufferSize;
            this.consumer = consumer;

            // Orders by timestamp only. PriorityQueue is not stable, so packets with equal
            // timestamps leave in no guaranteed order.
            this.packetQueue = new PriorityQueue<>(bufferSize, (first, second) -> {
                long diff = first.getTimestamp() - second.getTimestamp();
                if (diff < 0) return -1;
                if (diff == 0) return 0;
                return 1;
            });
        }

        public void queueEvent(@NonNull TracePacket packet) throws IOException {
            packetQueue.offer(packet);

            // Keeps at most bufferSize packets pending, always emitting the earliest timestamp
            // first.
            while (packetQueue.size() > bufferSize) {
                consumer.accept(NullChecking.neverNull(packetQueue.poll()));
            }
        }

        public void flushAllEvents() throws IOException {
            while (!packetQueue.isEmpty()) {
                consumer.accept(NullChecking.neverNull(packetQueue.poll()));
            }
        }
    }

    /**
     * Internal functional interface used to emit events, potentially out of order
     */
    private interface EventConsumer {
        void accept(TracePacket packet) throws IOException;
    }
}
