package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.protocol.capture.apc.pass_two.warnings.WarningsFactory;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.mipe.MipeVersion;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.tl.OpenClClosure;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.tl.OpenClCommand;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.tl.OpenClCommand.OpenClCommandType;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.tl.OpenClContext;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.tl.OpenClDevice;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.tl.OpenClEvent;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.tl.OpenClKernel;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.tl.OpenClQueue;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.tl.OpenClTimeline;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.tl.SyncCmd;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.numbers.UnsignedLong;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Convert the OpenCL instrumentation emitted by a Mali driver into CAM views, tracks and jobs.
 * <p>
 * Commands are held until they can be flushed: a deleted command is kept until its accurate timestamps have been
 * seen, until another command depends on it, or until the generator is closed. Queue, device and context tracks are
 * emitted on close.
 * <p>
 * The implementation consists of several parts:
 * <ul>
 * <li>This class as the top-level processor for OpenCL streams.</li>
 * <li>{@link OpenClTimeline} which stores the contexts, queues, events, kernels, closures and commands that currently
 * exist.</li>
 * <li>The objects within the timeline: {@link OpenClContext}, {@link OpenClDevice}, {@link OpenClQueue},
 * {@link OpenClEvent}, {@link OpenClCommand}, {@link OpenClKernel} and {@link OpenClClosure}.</li>
 * </ul>
 */
@SuppressWarnings("null")
public final class MaliOpenCLCAMGenerator implements IMaliOpenCLCAMGenerator {

    /** Execution track name. */
    public static final @NonNull String EXECUTION_TRACK_NAME = "Execution";

    /** Host track name. */
    public static final @NonNull String HOST_NAME = "Host";

    /** The job chain name for intermediate job chain jobs that are used to group sub-jobs together. */
    public static final @NonNull String JOB_CHAIN_JOB_NAME_FORMAT = "%d jobs";

    /** Job chain track name. */
    public static final @NonNull String JOB_CHAIN_TRACK_NAME = "Job Chain";

    /** Memory track name. */
    public static final @NonNull String MEMORY_TRACK_NAME = "Memory";

    /** The prefix of context track names. */
    public static final @NonNull String OPENCL_CONTEXT_PREFIX = "OpenCL Context: ";

    /** The prefix of queue track names. */
    public static final @NonNull String QUEUE_NAME_PREFIX = "Queue ";

    /** Sync track name. */
    public static final @NonNull String SYNC_TRACK_NAME = "Sync";

    /** The prefix of thread's track names. */
    public static final @NonNull String THREAD_NAME_PREFIX = "Thread ";

    /** View name. */
    public static final @NonNull String VIEW_NAME = "OpenCL";

    /** Enable debugging output. */
    protected static final boolean DEBUG = false;

    /** Enable logging output. */
    protected static final boolean LOG = false;

    /**
     * The match is by prefix, so any title beginning with one of these names counts as special.
     * For example, "Queue 3" and "Hosted" both give false.
     */
    public static boolean isNotSpeciallyNamedOpenCLTrack(@NonNull String title) {
        return !(title.startsWith(OPENCL_CONTEXT_PREFIX)
                || title.startsWith(QUEUE_NAME_PREFIX)
                || title.startsWith(THREAD_NAME_PREFIX)
                || title.startsWith(SYNC_TRACK_NAME)
                || title.startsWith(EXECUTION_TRACK_NAME)
                || title.startsWith(MEMORY_TRACK_NAME)
                || title.startsWith(HOST_NAME));
    }

    /**
     * LOG is a compile-time constant, so nothing is printed unless it is changed.
     */
    public static void log(String text) {
        if (LOG) {
            System.err.println(text);
        }
    }

    private static final String JOB_CHAIN_JOB_NAME = "%d jobs";

    /** The view's unique identifier. */
    private static final int MALI_GRAPHICS_VIEW_UID = 19901127;

    /** Dependencies of no jobs. */
    private static final int @NonNull [] NO_DEPENDENCIES = new int[0];

    /** Primary dependency value used for jobs that have no primary dependency. */
    private static final int NO_PRIMARY_DEPENDENCY = -1;

    /** The sentinel used for the name of a job or sync command for which we do not know the name. */
    private static final @NonNull String UNKNOWN = "Unknown";

    /** The name used for the context track of queues whose context is unknown. */
    private static final @NonNull String UNKNOWN_CONTEXT = "Unknown Context";

    /** A sentinel context ID used to represent all queues whose context we do not know. */
    private static final long UNKNOWN_CONTEXT_ID = 0;

    /** The sentinel used for a device whose name we do not know. */
    private static final @NonNull String UNKNOWN_DEVICE = "Unknown Device";

    /** Deleted commands that have not yet been flushed, keyed by the command id. Retained until accurate timestamps
     * are seen for them. */
    private final @NonNull TLongObjectMap<@NonNull DeletedCommand> deletedCommands = new TLongObjectHashMap<>(10, 0.5f, 0);

    /** Cyclic colour counters for the various track types. */
    private int mCyclicChainColor = 0;
    /**
     * The counters start at different offsets so that the first chain, exec, memory and sync
     * colours differ.
     */
    private int mCyclicExecColor = 1;
    private int mCyclicMemColor = 2;
    private int mCyclicSyncColor = 3;

    /**
     * UIDs of jobs and chain jobs that were never emitted.
     */
    private final @NonNull TIntHashSet mDroppedJobs = new TIntHashSet();

    /**
     * True when the protocol major version is 2 or more. It selects which of each paired callback
     * feeds closure–command links and event dependencies.
     */
    private boolean mGPUCORE1193Fixes;

    /** The host track UID. */
    private int mHostTrack = 1;

    /** The next job UID/id */
    private int mJobUID = 1;

    /** Map from name to colour. */
    private final @NonNull Map<@NonNull String, @NonNull AnnotationColour> mNameToColorMap = new HashMap<>();

    /** Map from a thread to the sync commands seen on it. */
    private final @NonNull TLongObjectHashMap<ArrayDeque<SyncCmd>> mThreadToSyncCmds = new TLongObjectHashMap<>();

    /** The UID for each thread that enqueues OpenCL commands. */
    private final @NonNull TLongIntHashMap mThreadtoThreadUIDMap = new TLongIntHashMap();

    /** True once the warning about inaccurate timestamps has been emitted. */
    private boolean mTimestampWarning;

    /** The next track UID. */
    private int mTrackUID = 2;

    /** The CAM sink. */
    private final @NonNull IExternalProtocolEventStream outputStream;

    /** Log all of the queues that have been used in the system. */
    private final @NonNull Set<@NonNull OpenClQueue> queuesUsed = new HashSet<>();

    /** Log all of the queues that have had their job chain track emitted. */
    private final @NonNull Set<@NonNull OpenClQueue> queuesWithChainTrack = new HashSet<>();

    /** The global OpenCL objects context. */
    private final @NonNull OpenClTimeline timeline;

    /** Initialise a new generator. The new generator registers the view and the host track with the transformer.
     *
     * @param outputStream The "output stream" that receives the equivalent CAM events as they are emitted.
     * @throws IOException */
    public MaliOpenCLCAMGenerator(@NonNull IExternalProtocolEventStream outputStream) throws IOException {
        this.outputStream = outputStream;
        // The view must exist before any track is added to it.
        outputStream.camView(MALI_GRAPHICS_VIEW_UID, VIEW_NAME);
        // -1: the host track has no parent track
        outputStream.camTrack(MALI_GRAPHICS_VIEW_UID, -1, mHostTrack, HOST_NAME);

        // The timeline draws track and job UIDs from the same counters as this class, so UIDs
        // handed out there and here never collide. Track UIDs start at 2 because 1 is the host
        // track.
        this.timeline = new OpenClTimeline(() -> mTrackUID++, () -> mJobUID++);
    }

    @Override
    public void attributeClosureTimestamps(final long timestamp, final long threadID, final long closure, final long start, final long stop) throws IOException {
        log("attributeClosureTimestamps timestamp=" + timestamp + ", threadID=" + threadID + ", closure=" + closure + ", start=" + start + ", stop=" + stop);

        final @Nullable OpenClCommand commandObject = timeline.getCommandForClosure(closure);
        if (commandObject == null) {
            debug("Unable to associate attributeClosureTimestamps to a job");
            return;
        }
        commandObject.setAccurateStartAndStopTimes(start, stop);

        if (commandObject.seenAccurateTimestamps()) {
            final @Nullable DeletedCommand deletedCommand = deletedCommands.get(commandObject.getId());
            // The identity check matters because a later deleteCommand with the same id replaces
            // the entry. Timestamps for an older command object must not flush the newer one.
            if (deletedCommand != null && deletedCommand.commandObject == commandObject) {
                deletedCommands.remove(commandObject.getId());
                flushCommand(deletedCommand.timestamp, deletedCommand.threadID, deletedCommand.commandObject);
            }
        }
    }

    @Override
    public void attributeCommandAPIName(final long timestamp, final long threadID, final long command, final String apiName) {
        log("attributeCommandAPIName timestamp=" + timestamp + ", threadID=" + threadID + ", command=" + command + ", apiName=" + apiName);

        final @Nullable OpenClCommand commandObject = timeline.getCommand(command);
        if (commandObject == null) {
            debug("Invalid closure received in attributeCommandAPIName");
            return;
        }
        commandObject.setCommandApiName(apiName);
    }

    @Override
    public void attributeKernelName(final long timestamp, final long threadID, final long kernel, final String name) {
        log("attributeKernelName timestamp=" + timestamp + ", threadID=" + threadID + ", kernel=" + kernel + ", name=" + name);

        final @NonNull OpenClKernel kernelObject = timeline.getOrCreateKernel(kernel);
        // An empty name leaves any earlier name in place.
        if (!name.isEmpty()) {
            kernelObject.setName(name);
        }
    }

    @Override
    public void attributeQueueDeviceName(final long timestamp, final long threadID, final long queue, final String deviceName) throws IOException {
        log("attributeQueueDeviceName timestamp=" + timestamp + ", threadID=" + threadID + ", queue=" + queue + ", deviceName=" + deviceName);

        if (deviceName.isEmpty()) {
            return;
        }

        final @NonNull OpenClQueue queueObject = timeline.getOrCreateQueue(queue);
        final @Nullable OpenClContext contextObject = queueObject.getContext();
        // Without a known context, only the name is stored. The device is bound later, by
        // retainQueueToContext or by close.
        if (contextObject != null) {
            final @NonNull OpenClDevice deviceObject = contextObject.getOrCreateDevice(deviceName);
            queueObject.setDevice(deviceObject);
        } else {
            queueObject.setDeviceName(deviceName);
        }
    }

    @Override
    public void attributeThreadAPIName(final long timestamp, final long threadID, String apiName) {
        log("attributeThreadAPIName timestamp=" + timestamp + ", threadID=" + threadID + ", apiName=" + apiName);

        if (apiName.isEmpty()) {
            debug("Sync command apiName not found: " + apiName);
            // Sync commands accumulate per thread until blockQueue or dependencyThreadToQueue
            // assigns them to a queue.
            apiName = UNKNOWN; // UNKNOWN by default
        }

        @Nullable ArrayDeque<SyncCmd> syncCmds = mThreadToSyncCmds.get(threadID);
        if (syncCmds == null) {
            syncCmds = new ArrayDeque<>();
            mThreadToSyncCmds.put(threadID, syncCmds);
        }

        syncCmds.add(new SyncCmd(timestamp, apiName));
    }

    @Override
    public void blockQueue(final long timestamp, final long threadID, final long queue) throws IOException {
        dependencyThreadToQueueOrBlockQueue("blockQueue", timestamp, threadID, queue);
    }


    @Override
    public void close() throws IOException {
        {
            // The entries are copied and the map is cleared before flushing. A flush can reach
            // pruneDependencies, which would otherwise find these entries again and flush them a
            // second time, or change the map while it is being iterated.
            final List<@NonNull DeletedCommand> deletedCommandsCopy = new ArrayList<>(deletedCommands.valueCollection());
            deletedCommands.clear();

            for (final DeletedCommand deletedCommand : deletedCommandsCopy) {
                flushCommand(deletedCommand.timestamp, deletedCommand.threadID, deletedCommand.commandObject);
            }
        }

        final @NonNull Set<@NonNull OpenClContext> emittedContexts = new HashSet<>();
        final @NonNull Set<@NonNull OpenClDevice> emittedDevices = new HashSet<>();
        final @NonNull Set<@NonNull OpenClQueue> emittedQueues  = new HashSet<>();

        // Queues that never received a job or a sync job get no tracks.
        for (OpenClQueue queueObject : timeline.getQueues()) {
            if (!queuesUsed.contains(queueObject)) {
                continue;
            }

            // for every used queue
            // 1. Ensure the queue's associated device and context are emitted to the output stream.
            // 2. Emit the queue.

            final @Nullable OpenClDevice queueDeviceObject = queueObject.getDevice();
            if (queueDeviceObject != null) {
                emitQueueTracks(queueObject, queueDeviceObject, emittedContexts, emittedDevices, emittedQueues);
            } else {
                // The device associated with the queue is not known. Use the queue's context if known, otherwise the
                // unknown context, and the device name given through attributeQueueDeviceName if known, otherwise the
                // unknown device.

                @Nullable OpenClContext queueContextObject = queueObject.getContext();
                // Context id 0 is shared by every queue whose context is unknown, so they all end
                // up under one "Unknown Context" track.
                final @NonNull OpenClContext contextObjectToUse = queueContextObject != null ? queueContextObject : timeline.getOrCreateContext(UNKNOWN_CONTEXT_ID);

                final @Nullable String queueDeviceName = queueObject.getDeviceName();
                final @NonNull String deviceNameToUse = queueDeviceName != null ? queueDeviceName : UNKNOWN_DEVICE;
                // Devices are looked up by name within the context, so queues with the same device
                // name share a device track.
                final @NonNull OpenClDevice deviceObjectToUse = contextObjectToUse.getOrCreateDevice(deviceNameToUse);

                // The queue is bound to the fallback context and device so that the track
                // hierarchy is complete when emitted.
                queueObject.setContext(contextObjectToUse);
                queueObject.setDevice(deviceObjectToUse);

                emitQueueTracks(queueObject, deviceObjectToUse, emittedContexts, emittedDevices, emittedQueues);
            }
        }
    }

    @Override
    public void deleteClosure(final long timestamp, final long threadID, final long closure) {
        log("deleteClosure timestamp=" + timestamp + ", threadID=" + threadID + ", closure=" + closure);
        timeline.deleteClosure(closure);
    }

    @Override
    public void deleteCommand(final long timestamp, final long threadID, final long command) throws IOException {
        log("deleteCommand timestamp=" + timestamp + ", threadID=" + threadID + ", command=" + command);

        final @Nullable OpenClCommand commandObject = timeline.getCommand(command);
        if (commandObject == null) {
            debug("deleteCommand called with an unknown command");
            return;
        }

        // A command whose accurate timestamps are already known is flushed at once. Otherwise it
        // is parked until attributeClosureTimestamps, a dependant's flush or close.
        if (commandObject.seenAccurateTimestamps()) {
            flushCommand(timestamp, threadID, commandObject);
        } else {
            commandObject.resetAccurateTimestamps();
            // A command id can be parked only once. If an entry already existed for the id, that
            // earlier command is flushed now so its jobs are not lost.
            final @Nullable DeletedCommand previousCommand = deletedCommands.put(commandObject.getId(), new DeletedCommand(timestamp, threadID, commandObject));
            if (previousCommand != null) {
                flushCommand(previousCommand.timestamp, previousCommand.threadID, previousCommand.commandObject);
            }
        }

        // remove the command from the timeline.
        timeline.deleteCommand(command);
    }

    @Override
    public void deleteEvent(final long timestamp, final long threadID, final long event) {
        log("deleteEvent timestamp=" + timestamp + ", threadID=" + threadID + ", event=" + event);
        timeline.deleteEvent(event);
    }

    @Override
    public void dependencyCommandToEvent(final long timestamp, final long threadID, final long command, final long event) {
        log("dependencyCommandToEvent timestamp=" + timestamp + ", threadID=" + threadID + ", command=" + command + ", event=" + event);

        // Before setProtocolVersion is called, or with an unknown version, the flag is false and
        // the version 1 mapping is used. Only one of the two branches runs per call.
        if (!mGPUCORE1193Fixes) {
            dependencyEventToCommandOrOldDependencyCommandToEvent(event, command);
        }

        if (mGPUCORE1193Fixes) {
            dependencyCommandToEventOrOldRetainEventToCommand(command, event);
        }
    }

    @Override
    public void dependencyEventToCommand(final long timestamp, final long threadID, final long event, final long command) {
        log("dependencyEventToCommand timestamp=" + timestamp + ", threadID=" + threadID + ", event=" + event + ", command=" + command);

        // Only version 2 sends event-to-command dependencies through this callback.
        if (mGPUCORE1193Fixes) {
            dependencyEventToCommandOrOldDependencyCommandToEvent(event, command);
        }
    }

    @Override
    public void dependencyThreadToQueue(final long timestamp, final long threadID, final long queue) throws IOException {
        dependencyThreadToQueueOrBlockQueue("dependencyThreadToQueue", timestamp, threadID, queue);
    }

    @Override
    public void newClosure(final long timestamp, final long threadID, final long closure) {
        log("newClosure timestamp=" + timestamp + ", threadID=" + threadID + ", closure=" + closure);
        timeline.createClosure(closure);
    }

    @Override
    public void newCommand(final long timestamp, final long threadID, final long command) {
        log("newCommand timestamp=" + timestamp + ", threadID=" + threadID + ", command=" + command);
        timeline.createCommand(command);
    }

    @Override
    public void newQueue(final long timestamp, final long threadID, final long queue) throws IOException {
        log("newQueue timestamp=" + timestamp + ", threadID=" + threadID + ", queue=" + queue);

        timeline.getOrCreateQueue(queue);
    }

    @Override
    public void nRetainClosureToAtom(final long timestamp, final long threadID, final long closure, final long atom) {
        log("nRetainClosureToAtom timestamp=" + timestamp + ", threadID=" + threadID + ", closure=" + closure + ", atom=" + atom);

        final @Nullable OpenClCommand commandObject = timeline.getCommandForClosure(closure);
        if (commandObject == null) {
            debug("Unable to associate retainClosureToAtom to a command");
            return;
        }
        // The n-variants record only an inaccurate stop time and leave the command type unchanged.
        commandObject.setInaccurateStopTime(timestamp);
    }

    @Override
    public void nRetainClosureToLPU(final long timestamp, final long threadID, final long closure, final long lpu) {
        log("nRetainClosureToLPU timestamp=" + timestamp + ", threadID=" + threadID + ", closure=" + closure + ", lpu=" + lpu);

        final @Nullable OpenClCommand commandObject = timeline.getCommandForClosure(closure);
        if (commandObject == null) {
            debug("Unable to associate nRetainClosureToLPU to a command");
            return;
        }
        commandObject.setInaccurateStopTime(timestamp);
    }

    @Override
    public void retainClosureToAtom(final long timestamp, final long threadID, final long closure, final long atom) {
        log("retainClosureToAtom timestamp=" + timestamp + ", threadID=" + threadID + ", closure=" + closure + ", atom=" + atom);

        final @Nullable OpenClCommand commandObject = timeline.getCommandForClosure(closure);
        if (commandObject == null) {
            debug("Unable to associate retainClosureToAtom to a command");
            return;
        }
        // The start variants also mark the command as an execution command.
        commandObject.setInaccurateStartTime(timestamp);
        commandObject.setType(OpenClCommandType.EXEC);
    }

    @Override
    public void retainClosureToCommand(final long timestamp, final long threadID, final long closure, final long command) {
        log("retainClosureToCommand timestamp=" + timestamp + ", threadID=" + threadID + ", closure=" + closure + ", command=" + command);

        // In version 2 the closure-to-command link comes from this callback. In version 1 it comes
        // from retainCommandToClosure instead.
        if (mGPUCORE1193Fixes) {
            closureToCommand(closure, command);
        }
    }

    @Override
    public void retainClosureToKernel(final long timestamp, final long threadID, final long closure, final long kernel) {
        log("retainClosureToKernel timestamp=" + timestamp + ", threadID=" + threadID + ", closure=" + closure + ", kernel=" + kernel);
        final @NonNull OpenClKernel kernelObject = timeline.getOrCreateKernel(kernel);

        // closure connection.
        final @NonNull OpenClClosure closureObject = timeline.getOrCreateClosure(closure);
        // The kernel and its timestamp are kept on the closure so that closureToCommand can pass
        // them on if the command link arrives later.
        closureObject.setKernel(timestamp, kernelObject);

        final @Nullable OpenClCommand commandObject = closureObject.getCommand();
        if (commandObject == null) {
            debug("Unable to associate retainClosureToKernel to a command");
            return;
        }
        commandObject.setKernel(timestamp, kernelObject);
        commandObject.setType(OpenClCommandType.EXEC);
    }

    @Override
    public void retainClosureToLPU(final long timestamp, final long threadID, final long closure, final long lpu) {
        log("retainClosureToLPU timestamp=" + timestamp + ", threadID=" + threadID + ", closure=" + closure + ", lpu=" + lpu);

        final @Nullable OpenClCommand commandObject = timeline.getCommandForClosure(closure);
        if (commandObject == null) {
            debug("Unable to associate retainClosureToLPU to a command");
            return;
        }
        commandObject.setInaccurateStartTime(timestamp);
        commandObject.setType(OpenClCommandType.EXEC);
    }

    @Override
    public void retainCommandToClosure(final long timestamp, final long threadID, final long command, final long closure) {
        log("retainCommandToClosure timestamp=" + timestamp + ", threadID=" + threadID + ", command=" + command + ", closure=" + closure);

        if (!mGPUCORE1193Fixes) {
            closureToCommand(closure, command);
        }
    }

    @Override
    public void retainCommandToQueue(final long timestamp, final long threadID, final long command, final long queue) throws IOException {
        log("retainCommandToQueue timestamp=" + timestamp + ", threadID=" + threadID + ", command=" + command + ", queue=" + queue);

        final @Nullable OpenClCommand commandObject = timeline.getCommand(command);
        if (commandObject == null) {
            debug("retainCommandToQueue called even though the associated command/queue was never created");
            return;
        }

        final @NonNull OpenClQueue queueObject = timeline.getOrCreateQueue(queue);

        // This MEM type is overwritten by any later kernel, atom or LPU retain, which set EXEC. A
        // command that receives none of those is emitted on the memory track.
        commandObject.setType(OpenClCommandType.MEM);
        commandObject.setQueue(timestamp, queueObject);
    }

    @Override
    public void retainEventToCommand(final long timestamp, final long threadID, final long event, final long command) {
        log("retainEventToCommand timestamp=" + timestamp + ", threadID=" + threadID + ", event=" + event + ", command=" + command);

        // Only version 1 registers commands with events through this callback. Version 2 uses
        // dependencyCommandToEvent.
        if (!mGPUCORE1193Fixes) {
            dependencyCommandToEventOrOldRetainEventToCommand(command, event);
        }
    }

    @Override
    public void retainQueueToContext(final long timestamp, final long threadID, final long queue, final long ctx) throws IOException {
        log("retainQueueToContext timestamp=" + timestamp + ", threadID=" + threadID + ", queue=" + queue + ", ctx=" + ctx);

        final @NonNull OpenClContext contextObject = timeline.getOrCreateContext(ctx);
        final @NonNull OpenClQueue queueObject = timeline.getOrCreateQueue(queue);
        queueObject.setContext(contextObject);

        final @Nullable String deviceName = queueObject.getDeviceName();
        // With no device name, nothing is bound here. close then falls back to the queue's context
        // or the unknown context.
        if (deviceName == null) {
            // We can't match context to a device yet because we don't have the device name yet.
            return;
        }

        final @NonNull OpenClDevice deviceObject = contextObject.getOrCreateDevice(deviceName);
        queueObject.setDevice(deviceObject);
    }

    /**
     * @param protocolVersion The protocol version, or null if unknown.
     */
    @Override
    public void setProtocolVersion(@Nullable MipeVersion protocolVersion) {
        // A null version counts as major 0. Any major of 2 or more selects the version 2 routing
        // of the paired callbacks.
        final int compatibilityTiebreak = protocolVersion != null ? protocolVersion.major : 0;
        log("Compatibility tiebreak=" + compatibilityTiebreak);
        mGPUCORE1193Fixes = compatibilityTiebreak >= 2;
    }

    /** Associate a Closure and Command together.
     *
     * @param closure
     * @param command */
    private void closureToCommand(final long closure, final long command) {
        final @Nullable OpenClCommand commandObject = timeline.getCommand(command);
        if (commandObject == null) {
            debug("closureToCommand called with an unknown command");
            return;
        }

        final @NonNull OpenClClosure closureObject = timeline.getOrCreateClosure(closure);
        closureObject.setCommand(commandObject);

        final @Nullable OpenClKernel kernelObject = closureObject.getKernel();
        if (kernelObject != null) {
            // The kernel timestamp recorded on the closure is reused, so the command's kernel time
            // does not depend on which link arrived first.
            commandObject.setKernel(closureObject.getKernelTimestamp(), kernelObject);
            commandObject.setType(OpenClCommandType.EXEC);
        }
    }

    /** Handle two different cases:
     *
     * <ul>
     * <li>Protocol v1: retainEventToCommand(event, command).
     * <li>Protocol v2: dependencyCommandToEvent(command, event).
     * </ul>
     *
     * In both cases the command is added to the event.
     *
     * @param command
     * @param event */
    private void dependencyCommandToEventOrOldRetainEventToCommand(final long command, final long event) {
        {
            final @Nullable OpenClCommand commandObject = timeline.getCommand(command);
            if (commandObject == null) {
                debug("dependencyCommandToEventOrOldRetainEventToCommand called with an unknown command");
                return;
            }
            final @NonNull OpenClEvent eventObject = timeline.getOrCreateEvent(event);

            eventObject.add(commandObject);
        }
    }

    /** Handle two different cases:
     *
     * <ul>
     * <li>Protocol v1: dependencyCommandToEvent(command, event).
     * <li>Protocol v2: dependencyEventToCommand(event, command).
     * </ul>
     *
     * In both cases the command depends on the commands added to the event.
     *
     * @param event
     * @param command */
    private void dependencyEventToCommandOrOldDependencyCommandToEvent(final long event, final long command) {
        {
            final @Nullable OpenClCommand commandObject = timeline.getCommand(command);
            if (commandObject == null) {
                debug("dependencyEventToCommandOrOldDependencyCommandToEvent called with an unknown command");
                return;
            }

            // An event that was never registered has no commands, so nothing is added. Unlike the
            // other path, no event is created here.
            final @Nullable OpenClEvent eventObject = timeline.getEvent(event);
            if (eventObject == null) {
                return;
            }

            // the command depends on every command currently registered with the event.
            commandObject.addDependencies(eventObject.getDependantCommands());
        }
    }

    /** Implementation shared between blockQueue and dependencyThreadToQueue. Emits the sync commands seen on the
     * thread as zero-length jobs on the queue's sync track.
     *
     * @param name The log name
     * @param timestamp
     * @param threadID
     * @param queue */
    private void dependencyThreadToQueueOrBlockQueue(final String name, final long timestamp, final long threadID, final long queue) throws IOException {
        log(name + " timestamp=" + timestamp + ", threadID=" + threadID + ", queue=" + queue);

        // Removing the entry means each sync command is emitted once. A later blockQueue on the
        // same thread with no new sync commands returns early.
        final @Nullable ArrayDeque<SyncCmd> syncCmds = mThreadToSyncCmds.remove(threadID);
        if (syncCmds == null) {
            log("no sync commands associated with queue");
            return; // no sync commands associated with this thread/track.
        }

        if (syncCmds.isEmpty()) {
            return; // should never happen, but anyway...
        }

        final @NonNull OpenClQueue queueObject = timeline.getOrCreateQueue(queue);
        final int syncTrack = queueObject.getSyncTrackUID();
        // Marking the queue used is what makes close emit its tracks, including the sync track
        // used below.
        queuesUsed.add(queueObject);

        for (SyncCmd syncCmd : syncCmds) {
            // Colours are keyed by name only, and the map is shared with the exec and memory jobs.
            // A name keeps whichever colour it was first given.
            AnnotationColour color = mNameToColorMap.get(syncCmd.mApiName);
            if (color == null) {
                color = AnnotationColour.mapCyclicColour(mCyclicSyncColor++);
                mNameToColorMap.put(syncCmd.mApiName, color);
            }

            // Sync commands become zero-length jobs with no dependencies, placed at the time of
            // the attributeThreadAPIName call.
            outputStream.camJob(
                    MALI_GRAPHICS_VIEW_UID,
                    ClockSource.MONOTONIC_RAW,
                    syncCmd.mTimestamp,
                    0,
                    syncTrack,
                    mJobUID++,
                    syncCmd.mApiName,
                    color,
                    NO_PRIMARY_DEPENDENCY,
                    NO_DEPENDENCIES);
        }
    }

    /** Emit the track of a specific queue and its job chain/execution/sync/memory sub-tracks, along with the context
     * and device tracks if they have not been emitted yet.
     *
     * @param queueObject
     * @param deviceObject
     * @param emittedContexts
     * @param emittedDevices
     * @param emittedQueues
     * @throws IOException */
    private void emitQueueTracks(
            final @NonNull OpenClQueue queueObject,
            final @NonNull OpenClDevice deviceObject,
            final @NonNull Set<@NonNull OpenClContext> emittedContexts,
            final @NonNull Set<@NonNull OpenClDevice> emittedDevices,
            final @NonNull Set<@NonNull OpenClQueue> emittedQueues) throws IOException {

        final @NonNull OpenClContext contextObject = deviceObject.getContext();
        final int contextTrackUID = contextObject.getTrackUID();
        // Set.add returns true only the first time, so each context, device and queue track is
        // emitted once across all queues. A parent track is always emitted before its children
        // because children reference its UID.
        if (emittedContexts.add(contextObject)) {
            final long context = contextObject.getId();
            final @NonNull String name = context != UNKNOWN_CONTEXT_ID
                    ? OPENCL_CONTEXT_PREFIX + NumberUtils.formatAddress(context)
                    : UNKNOWN_CONTEXT;
            // -1: context tracks have no parent track
            outputStream.camTrack(MALI_GRAPHICS_VIEW_UID, -1, contextTrackUID, name);
        }

        final int deviceTrackUID = deviceObject.getTrackUID();
        if (emittedDevices.add(deviceObject)) {
            outputStream.camTrack(MALI_GRAPHICS_VIEW_UID, contextTrackUID, deviceTrackUID, deviceObject.getName());
        }

        if (emittedQueues.add(queueObject)) {
            final int queueTrackUID = queueObject.getTrackUID();
            final @NonNull String name = QUEUE_NAME_PREFIX + deviceObject.getQueueNumber(queueObject);
            outputStream.camTrack(MALI_GRAPHICS_VIEW_UID, deviceTrackUID, queueTrackUID, name);

            // Emit the sub-tracks of the queue
            if (queuesWithChainTrack.contains(queueObject)) {
                outputStream.camTrack(MALI_GRAPHICS_VIEW_UID, queueTrackUID, queueObject.getChainTrackUID(), JOB_CHAIN_TRACK_NAME);
            }
            outputStream.camTrack(MALI_GRAPHICS_VIEW_UID, queueTrackUID, queueObject.getExecTrackUID(), EXECUTION_TRACK_NAME);
            outputStream.camTrack(MALI_GRAPHICS_VIEW_UID, queueTrackUID, queueObject.getSyncTrackUID(), SYNC_TRACK_NAME);
            outputStream.camTrack(MALI_GRAPHICS_VIEW_UID, queueTrackUID, queueObject.getMemoryTrackUID(), MEMORY_TRACK_NAME);
        }
    }

    private static void debug(String text) {
        if (DEBUG) {
            System.err.println(text);
        }
    }

    /** @param validJobs
     * @return The start time of the command's jobs. */
    private static long findStartTime(final @NonNull List<OpenClCommand.@NonNull OpenClCommandChainJob> validJobs) {
        // Returns 0 for an empty list. This is only called with two or more jobs.
        return validJobs.stream().mapToLong(OpenClCommand.OpenClCommandChainJob::getStartTimestamp).min().orElse(0);
    }

    /** @param validJobs
     * @return The stop time of the command's jobs. */
    private static long findStopTime(final @NonNull List<OpenClCommand.@NonNull OpenClCommandChainJob> validJobs) {
        return validJobs.stream().mapToLong(OpenClCommand.OpenClCommandChainJob::getStopTimestamp).max().orElse(0);
    }

    /** @param queue
     * @param type
     * @return The track on which jobs regarding the command should be placed. */
    private static int mapCommandTypeToLeafTrack(final @NonNull OpenClQueue queue, final @NonNull OpenClCommandType type) {
        switch (type) {
            case EXEC:
                return queue.getExecTrackUID();
            case MEM:
                return queue.getMemoryTrackUID();
            default:
                // Unreachable from flushCommand, because validateJob accepts only EXEC and MEM.
                throw new AssertionError(type);
        }
    }

    /** Flush a queue command.
     *
     * <p>
     * This method validates the command's jobs, drops invalid ones and emits the valid ones, together with a job on
     * the enqueuing thread's track for each of them.
     *
     * @param timestamp The timestamp of the event that caused the call, NOT the start or stop time of the command
     *            itself.
     * @param threadID
     * @param commandObject
     * @throws NullPointerException
     * @throws IOException */
    private void flushCommand(final long timestamp, final long threadID, final @NonNull OpenClCommand commandObject) throws NullPointerException, IOException {
        final @NonNull List<OpenClCommand.@NonNull OpenClCommandChainJob> validJobs = new ArrayList<>();
        for (final OpenClCommand.OpenClCommandChainJob jobObject : commandObject.getJobChain()) {
            if (validateJob(timestamp, commandObject, jobObject)) {
                validJobs.add(jobObject);
            } else {
                // other commands may still depend on the dropped job, so it is filtered out in pruneDependencies
                mDroppedJobs.add(jobObject.getJobUID());
            }
        }

        final int jobChainJobUID = commandObject.getJobChainJobUID();
        if (validJobs.isEmpty()) {
            // A command with no valid jobs emits nothing. Its chain UID is marked dropped so that
            // commands depending on it get no dependency on it.
            mDroppedJobs.add(jobChainJobUID);
        } else {
            // sort the jobs by start time, then stop time, then job UID.
            Collections.sort(validJobs, (first, second) -> {
                int result = UnsignedLong.compare(first.getStartTimestamp(), second.getStartTimestamp());
                if (result != 0) {
                    return result;
                }
                result = UnsignedLong.compare(first.getStopTimestamp(), second.getStopTimestamp());
                if (result != 0) {
                    return result;
                }
                return Integer.compare(first.getJobUID(), second.getJobUID());
            });

            final boolean createJobChainJob = validJobs.size() > 1;
            // This may flush parked deleted dependencies first, recursing through flushCommand, so
            // their jobs are emitted before the jobs that depend on them. Each parked entry is
            // removed before it is flushed, so the recursion cannot flush it twice.
            final int @NonNull [] commandDependencies = pruneDependencies(commandObject.getDependencies());

            // validateJob accepts a job only when the type is EXEC or MEM and the queue is set, so
            // neither value is null once a valid job exists.
            final @NonNull OpenClCommandType commandType = NullChecking.neverNull(commandObject.getType());
            final @NonNull OpenClQueue queue = NullChecking.neverNull(commandObject.getQueue());
            final int threadTrackUID = getThreadTrackUID(threadID);
            final long queueTime = commandObject.getQueueTimestamp();
            final int leafTrack = mapCommandTypeToLeafTrack(queue, commandType);

            if (createJobChainJob) {
                final long chainStartTime = findStartTime(validJobs);
                final long chainStopTime = findStopTime(validJobs);

                // For jobs spanning [100,150] and [140,260], the chain starts at 100, stops at 260
                // and has a duration of 160.
                final long chainDuration = chainStopTime - chainStartTime;
                final int chainTrack = queue.getChainTrackUID();
                final @NonNull String name = String.format(JOB_CHAIN_JOB_NAME_FORMAT, validJobs.size());
                final @NonNull AnnotationColour color = AnnotationColour.mapCyclicColour(mCyclicChainColor++);
                final int @NonNull [] dependencies =
                        validJobs.stream().mapToInt(OpenClCommand.OpenClCommandChainJob::getJobUID).toArray(); // all
                                                                                                               // sub-job
                                                                                                               // IDs.

                outputStream.camJob(MALI_GRAPHICS_VIEW_UID,
                        ClockSource.MONOTONIC_RAW,
                        chainStartTime,
                        chainDuration,
                        chainTrack,
                        jobChainJobUID,
                        name,
                        color,
                        NO_PRIMARY_DEPENDENCY,
                        dependencies);

                // Log that the queue has been used, and that it has a chain job track too.
                queuesUsed.add(queue);
                queuesWithChainTrack.add(queue);
            }

            // Now emit the rest of the jobs.
            //
            // The first job depends on the command's dependencies, each following job depends on the previous one.
            // When not creating a job chain job, the single job uses the job chain job UID.

            int @NonNull [] jobDependencies = commandDependencies;

            for (final OpenClCommand.OpenClCommandChainJob jobObject : validJobs) {
                final int rawUID = jobObject.getJobUID();
                // With a chain job, each sub-job keeps its own UID and the chain job carries
                // jobChainJobUID. With a single job, that job takes jobChainJobUID itself. Either
                // way, dependants resolved through pruneDependencies point at a job that exists.
                final int jobUID = createJobChainJob ? rawUID : jobChainJobUID;
                final long startTimestamp = jobObject.getStartTimestamp();
                final long stopTimestamp = jobObject.getStopTimestamp();
                final long duration = stopTimestamp - startTimestamp;
                final @NonNull String name = NullChecking.neverNull(jobObject.getName());
                final int threadJobID = mJobUID++;

                final @NonNull AnnotationColour color = mapNameToColour(name, commandType);

                // A zero-length job on the thread track, at the kernel timestamp if known and otherwise at the queue
                // timestamp. The actual job uses it as its primary dependency.
                final @Nullable Long kernelTimestamp = jobObject.getKernelTimestamp();
                final long threadTimestamp = kernelTimestamp != null ? kernelTimestamp : queueTime;
                outputStream.camJob(MALI_GRAPHICS_VIEW_UID,
                        ClockSource.MONOTONIC_RAW,
                        threadTimestamp,
                        0,
                        threadTrackUID,
                        threadJobID,
                        name,
                        color,
                        NO_PRIMARY_DEPENDENCY,
                        NO_DEPENDENCIES);

                // the actual job.
                outputStream.camJob(MALI_GRAPHICS_VIEW_UID,
                        ClockSource.MONOTONIC_RAW,
                        startTimestamp,
                        duration,
                        leafTrack,
                        jobUID,
                        name,
                        color,
                        threadJobID,
                        jobDependencies);

                // Log that the queue has been used and set the next dependency to come after us.
                queuesUsed.add(queue);
                // Jobs form a chain. For jobs A, B, C with command dependencies {D}, A depends on
                // {D}, B on {A} and C on {B}.
                jobDependencies = new int[] { jobUID };
            }
        }
    }

    private int getThreadTrackUID(final long threadID) throws IOException {
        // TLongIntHashMap returns 0 for a missing key. Track UIDs start at 2, so 0 means this
        // thread has no track yet.
        int trackUID = mThreadtoThreadUIDMap.get(threadID);
        if (trackUID == 0) {
            trackUID = mTrackUID++;
            mThreadtoThreadUIDMap.put(threadID, trackUID);
            // Thread tracks are created lazily under the host track, the first time a job is
            // flushed for that thread.
            outputStream.camTrack(MALI_GRAPHICS_VIEW_UID, mHostTrack, trackUID, THREAD_NAME_PREFIX + threadID);
        }
        return trackUID;
    }

    /** Returns the color to be used depending on the track type and entry name. */
    private @NonNull AnnotationColour mapNameToColour(final @NonNull String name, final @NonNull OpenClCommandType commandType) {
        AnnotationColour color = mNameToColorMap.get(name);
        if (color == null) {
            switch (commandType) {
                case EXEC:
                    color = AnnotationColour.mapCyclicColour(mCyclicExecColor++);
                    break;
                case MEM:
                    color = AnnotationColour.mapCyclicColour(mCyclicMemColor++);
                    break;
                default:
                    throw new AssertionError(commandType);
            }
            mNameToColorMap.put(name, color);
        }
        return color;
    }

    /** Flush any deleted commands among the given commands, and collect the job chain job UIDs of the commands that
     * were not dropped.
     *
     * @param commands A set of commands to prune.
     * @return The pruned set of jobs to represent the set of commands. */
    private int @NonNull [] pruneDependencies(final @NonNull Set<@NonNull OpenClCommand> commands) throws IOException {
        final TIntHashSet set = new TIntHashSet();
        for (final OpenClCommand command : commands) {

            {
                // Same identity rule as in attributeClosureTimestamps: only the exact parked
                // object is flushed.
                final @Nullable DeletedCommand deletedCommand = deletedCommands.get(command.getId());
                if (deletedCommand != null && deletedCommand.commandObject == command) {
                    log("Flushing deleted dependency for command " + command + " -> " + deletedCommand.commandObject);
                    deletedCommands.remove(command.getId());
                    flushCommand(deletedCommand.timestamp, deletedCommand.threadID, deletedCommand.commandObject);
                }
            }

            final int dependency = command.getJobChainJobUID();

            // The TIntHashSet removes duplicates when several dependency commands share a UID. The
            // resulting array order is unspecified.
            if (!mDroppedJobs.contains(dependency)) {
                set.add(dependency);
            }
        }
        final int @NonNull [] result = set.toArray();
        return result;
    }

    /** Validate and repair a job for inclusion in the CAM output.
     *
     * @param timestamp The timestamp of the call that caused the flush, used as the stop time if the job's stop time
     *            is before its start time.
     * @param commandObject The command to whom the job belongs.
     * @param jobObject The job to validate.
     * @return <code>true</code> if the job was correct and may be emitted, <code>false</code> otherwise.
     * @throws IOException */
    private boolean validateJob(final long timestamp, final @NonNull OpenClCommand commandObject, final OpenClCommand.@NonNull OpenClCommandChainJob jobObject)
            throws IOException {
        final long startTimestamp = jobObject.getStartTimestamp();
        final long stopTimestamp = jobObject.getStopTimestamp();
        final long queueTimestamp = commandObject.getQueueTimestamp();
        final @Nullable OpenClCommandType commandType = commandObject.getType();
        final @Nullable String name = jobObject.getName();
        final @Nullable OpenClQueue queue = commandObject.getQueue();

        // A start time of 0 means no start was recorded, so the job is dropped.
        if (startTimestamp == 0) {
            return false;
        }

        if (stopTimestamp < startTimestamp) {
            // The stop time is repaired rather than dropped. For start 500 and stop 400, a flush
            // timestamp of 450 gives stop 500, a zero-length job, and a flush timestamp of 900
            // gives stop 900.
            jobObject.fixStopTime(UnsignedLong.max(timestamp, startTimestamp));
            debug("stopTime <= startTime for command " + jobObject);
        }

        // startTime should always be >= queueTime.
        if (startTimestamp < queueTimestamp) {
            debug("startTime < queueTime for command " + jobObject);
            return false;
        }

        if (commandType != OpenClCommandType.EXEC && commandType != OpenClCommandType.MEM) {
            debug("trackOffset is neither set to execution nor memory");
            return false;
        }

        if (queue == null) {
            debug("queue is null for command");
            return false;
        }

        // A missing API name does not invalidate the job. It is emitted as UNKNOWN.
        if (name == null || name.isEmpty()) {
            debug("attributeCommandAPIName never called for command: " + commandObject);
            jobObject.setName(UNKNOWN); // UNKNOWN by default
        }

        // warn once about execution jobs whose timestamps are not accurate.
        if (!mTimestampWarning && commandType == OpenClCommandType.EXEC && !jobObject.areTimestampsAreAccurate()) {
            outputStream.warning(WarningsFactory.inaccurateOpenCLTimestamps());
            mTimestampWarning = true;
        }

        return true;
    }

    /** Holds a deleted command that has not been flushed yet, together with when it was deleted and which thread
     * deleted it.
     */
    private static final class DeletedCommand {
        /** The command that was deleted. */
        public final @NonNull OpenClCommand commandObject;

        /** The timestamp at which the command was deleted. */
        public final long timestamp;

        /** The identifier of the thread that called deleteCommand. */
        public final long threadID;

        /** Initialise the object. */
        public DeletedCommand(final long timestamp, final long threadID, final @NonNull OpenClCommand commandObject) {
            // The deletion timestamp later serves as the flush timestamp for stop-time repair, and
            // the deleting thread's track receives the thread jobs.
            this.timestamp = timestamp;
            this.threadID = threadID;
            this.commandObject = commandObject;
        }
    }
}
