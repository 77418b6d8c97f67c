/*
 * Turns decoded timeline callbacks (labels, event classes, events, entities and relationships)
 * into drawing calls on an ArmNNCamViewBuilder. Labels and event classes are looked up by GUID, so
 * each must arrive before any event class or relationship that names it, or decoding throws. An
 * entity starts as UNKNOWN in entityTypes; a "type" relationship then builds a concrete object in
 * one of five per-type maps, and entityTypes tells every lookup which map to read. Relationships
 * link entities, pass a network down from head to tail and draw tracks, while start and end events
 * draw jobs. When an inference ends, its layer jobs are drawn; when a network ends, everything
 * tied to it is dropped.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.external.armnn;

import com.belbelio.armnn.timeline.ITimelineConsumer;
import com.belbelio.armnn.timeline.TimelineDecoderException;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.IExternalProtocolEventStream;
import com.belbelio.streamline.protocol.misc.TaskId;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.Pair;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The TimelineConsumer receives the decoded timeline entities, events, labels and relationships and uses them
 * to make calls to the ArmNNCamViewBuilder in the appropriate manner.
 */
public class TimelineConsumer implements ITimelineConsumer
{
    /**
     * Label texts compared exactly against decoded labels in createRelationship; only a label
     * whose text equals one of these selects a branch, and any other text falls through to a
     * default that does nothing.
     */
    private static final @NonNull String START_OF_LIFE = "start_of_life";
    private static final @NonNull String END_OF_LIFE = "end_of_life";
    private static final @NonNull String NAME = "name";
    private static final @NonNull String TYPE = "type";
    private static final @NonNull String BACKEND_ID = "backendId";
    private static final String PROCESS_ID = "processId";
    private static final @NonNull String CHILD = "child";
    private static final @NonNull String EXECUTION_OF = "execution_of";
    private static final @NonNull String CONNECTION = "connection"; // connects an output Layer to an input Layer
    /**
     * A compile-time false constant, so every print it guards is skipped.
     */
    private static final boolean DEBUG = false;

    /**
     * Event class GUID to its label text, resolved when the class is created, so later switches
     * compare plain strings.
     */
    private final @NonNull TLongObjectMap<String> eventClasses = new TLongObjectHashMap<>();
    private final @NonNull TLongObjectMap<Event> events = new TLongObjectHashMap<>();
    private final @NonNull TLongObjectMap<String> labels = new TLongObjectHashMap<>();
    private final @NonNull ArmNNCamViewBuilder camViewBuilder;

    /**
     * Shared by every instance in the JVM and only increased, so each created entity and each
     * layer job takes a value no other one has, starting at 10000.
     */
    private static final AtomicInteger ID_GENERATOR = new AtomicInteger(10000);

    /**
     * One below the generator's first value, so generated ids start above the id handed to the
     * builder.
     */
    private static final int VIEW_UID = 9999;

    // Used for when an entity is sent with an expected name before the entity type has been sent.
    // When the type is received and the entity is created the name will be assigned to the new object.
    private final @NonNull TLongObjectHashMap<String> namesSentBeforeType = new TLongObjectHashMap<>();

    // The type of every known entity, used to find the map that holds it
    private final @NonNull TLongObjectMap<EntityType> entityTypes = new TLongObjectHashMap<>();
    /**
     * Per-type entity maps keyed by GUID; entityTypes records which of them to read for a given
     * GUID.
     */
    private final @NonNull TLongObjectMap<Network> networks = new TLongObjectHashMap<>();
    private final @NonNull TLongObjectMap<Inference> inferences = new TLongObjectHashMap<>();
    private final @NonNull TLongObjectMap<Layer> layers = new TLongObjectHashMap<>();
    private final @NonNull TLongObjectMap<Workload> workloads = new TLongObjectHashMap<>();
    private final @NonNull TLongObjectMap<WorkloadExecution> workloadExecutions = new TLongObjectHashMap<>();

    public TimelineConsumer(@NonNull IExternalProtocolEventStream output)
    {
        this.camViewBuilder = new ArmNNCamViewBuilder(output, VIEW_UID);
    }

    /**
     * Only marks the GUID as UNKNOWN; no object exists until a "type" relationship arrives, and
     * until then every lookup helper returns null for it.
     */
    public void createEntity(final long guid)
    {
        entityTypes.put(guid, EntityType.UNKNOWN);
    }

    /**
     * A second event with the same GUID replaces the first.
     */
    public void createEvent(final long guid, final long timestamp, final long threadID)
    {
        events.put(guid, new Event(guid, timestamp, threadID));
    }

    /**
     * The name label must already be known, otherwise this throws.
     */
    public void createEventClass(final long guid, final long nameGuid)
    {
        final String label = labels.get(nameGuid);
        if (label == null) {
            throw new TimelineDecoderException("Missing label " + nameGuid);
        }
        eventClasses.put(guid, label);
    }

    /**
     * Malformed UTF-8 bytes become replacement characters rather than failing; a repeated GUID
     * overwrites the earlier label.
     */
    public void createLabel(final long guid, final byte[] nameAsBytes)
    {
        final String name = new String(nameAsBytes, StandardCharsets.UTF_8);
        labels.put(guid, name);
    }

    public void createRelationship(final int relType, final long guid, final long headGuid, final long tailGuid, final long attributeGuid)
    {
        // Each relationship type is handled by its own case; a value not listed reaches the
        // default case, which throws.
        switch (Math.toIntExact(relType)) {
            // Type 2 is accepted and ignored.
            case 2:
                break;
            case 1: {
                // Type 1 ties an entity (head) to an event (tail) through an event class
                // (attribute). This is null unless the head is an inference or a workload
                // execution, so networks take the else branches.
                final CAMJobEntity entity = getCamJobEntityFromAppropriateMap(headGuid);
                // Both lookups run before the class is checked, so a missing event or event class
                // throws even when the class is neither start nor end.
                final Event event = requireEvent(tailGuid);
                switch (requireEventClass(attributeGuid)) {
                    // Job entities store the event and draw a job start; a network only records
                    // its start event and draws nothing.
                    case START_OF_LIFE : {
                        if (entity != null) {
                            entity.setStartEvent(event);
                            camViewBuilder.drawJobStart(entity.toJobStart());
                        } else {
                            final Network network = networks.get(headGuid);
                            if (network != null) {
                                network.setStartEvent(event);
                            }
                        }
                        break;
                    }
                    case END_OF_LIFE : {
                        // A job entity draws its stop; a network's end instead drops the network
                        // and every entity tied to it from the maps.
                        if (entity != null) {
                            entity.setEndEvent(event);
                            camViewBuilder.drawJobStop(entity.toJobEnd());

                            // now draw the dependencies if possible
                            final Inference inference = inferences.get(headGuid);
                            if (inference != null) { // we are working with an Inference
                                drawLayerJobsFor(inference);
                            }
                        } else {
                            final @Nullable Network network = networks.get(headGuid);
                            if (network != null) {
                                removeNetworkEntitiesFromAppropriateMaps(network);
                            }
                        }
                        break;
                    }
                    default :
                        break;
                }
                break;
            }
            // Type 3 sets a property: the attribute label names the property and the tail label
            // carries its value.
            case 3: {
                final String label = requireLabel(tailGuid);
                final String attribute = requireLabel(attributeGuid);

                switch (attribute) {
                    // If the head has no typed object yet, the name is stashed until its type
                    // arrives.
                    case NAME : {
                        assignNameToEntityIfItExists(headGuid, label);
                        break;
                    }
                    // A repeated type relationship builds a new object that replaces the old one
                    // in its map.
                    case TYPE : {
                        final EntityType type = EntityType.getEntityType(label);
                        entityTypes.put(headGuid, type);
                        createEntityAndPutIntoMap(headGuid, type);
                        break;
                    }
                    // Only workloads take a backend id; any other head ignores it.
                    case BACKEND_ID : {
                        final Workload workload = workloads.get(headGuid);
                        if (workload != null) {
                            workload.setBackendID(label);
                        }
                        break;
                    }
                    // The label is parsed as a decimal pid, e.g. "1234" gives TaskId(1234, 1234);
                    // a non-numeric label throws NumberFormatException. The view is drawn before
                    // the network's track.
                    case PROCESS_ID : {

                        final Network network = networks.get(headGuid);
                        if (network != null) {
                            final int pid = Integer.parseInt(label);
                            network.setTaskId(new TaskId(pid, pid));
                            final ITrack track = network.toTrack();
                            camViewBuilder.drawView(track.getTimestamp(), track.getTaskID());
                            camViewBuilder.drawTrack(track);
                        }

                        break;
                    }
                    default : {
                        break;
                    }
                }
                break;
            }
            // Type 0 links two entities; the attribute label selects the kind of link.
            case 0: {
                final String attribute = requireLabel(attributeGuid);

                switch (attribute) {
                    // Both ends must already have typed objects; the link is recorded both ways,
                    // the child inherits a network, and a child that is a network, layer or
                    // workload gets its track drawn.
                    case CHILD : {
                        final Entity parent = getEntityFromAppropriateMap(headGuid);
                        final Entity child = getEntityFromAppropriateMap(tailGuid);
                        if (parent != null && child != null) {
                            parent.addChild(child);
                            child.setParent(parent);
                            realiseAndSetNetwork(headGuid, tailGuid);
                            final ITrackable trackableChild = getITrackableFromAppropriateMaps(tailGuid);
                            if (trackableChild != null) {
                                camViewBuilder.drawTrack(trackableChild.toTrack());
                            }
                        }
                        break;
                    }
                    // Both ends must be typed; only an inference or workload execution tail is
                    // marked, while any typed tail still inherits the head's network.
                    case EXECUTION_OF : {
                        final Entity head = getEntityFromAppropriateMap(headGuid);
                        final Entity tail = getEntityFromAppropriateMap(tailGuid);
                        if (head != null && tail != null) {
                            // Mark the tail as an execution of the head and move it onto the head's track
                            final IExecutionEntity executionOfEntity = getIExecutionEntityFromAppropriateMaps(tailGuid);
                            if (executionOfEntity != null) {
                                executionOfEntity.executionOf(head);
                                executionOfEntity.updateTrackId(head.getTrackId());
                            }
                            realiseAndSetNetwork(headGuid, tailGuid);
                        }
                        break;
                    }
                    // Head is the producing layer and tail the consuming layer; both must already
                    // exist as layers.
                    case CONNECTION : {
                        handleConnection(headGuid, tailGuid);
                        break;
                    }
                    default: {
                        break;
                    }
                }

                break;
            }
            // Unlisted relationship types abort decoding.
            default:
                throw new TimelineDecoderException(String.format("Unknown relationship type: %d", relType));
        }
    }

    /**
     * Records the head layer as an input of the tail layer; these inputs later become job
     * dependencies in findDependenciesFor.
     */
    private void handleConnection(final long headGuid, final long tailGuid) {
        final Layer outputLayer = layers.get(headGuid);
        if (outputLayer == null) {
            throw new TimelineDecoderException("Could not find a Layer object with headGuid " + headGuid + " while handling a connection relationship");
        }
        final Layer inputLayer = layers.get(tailGuid);
        if (inputLayer == null) {
            throw new TimelineDecoderException("Could not find a Layer object with tailGuid " + tailGuid + " while handling a connection relationship");
        }
        inputLayer.addInput(outputLayer);
    }

    /**
     * Builds one optional job per layer of the inference's network, then draws each job with its
     * dependencies. Example: with connected layers A→B both executed, A depends on [inference job]
     * and B on [A's job, inference job].
     */
    private void drawLayerJobsFor(@NonNull final Inference inference) {
        List<Layer> layers = findLayersForInference(inference);
        List<WorkloadExecution> executions = inference.workloadExecutions();
        final List<Pair<Layer, Optional<LayerJob>>> layerPairs = layerJobsToBeDrawn(inference, layers, executions);
        for (final var pair : layerPairs) {
            if (pair.second.isPresent()) {
                final TIntArrayList deps = findDependenciesFor(pair.first, layerPairs);
                deps.add(inference.getJobID()); // ensures that first-layer jobs still get connected to their parent inference job.
                camViewBuilder.drawLayerJob(pair.second.get(), NullChecking.neverNull(deps.toArray()));
                drawWorkloadExecutionDependencies(pair.second.get());
            }
        }
    }

    /**
     * Each workload execution in the layer job is drawn as depending on that layer job, using the
     * execution's own task, start time and job id.
     */
    private void drawWorkloadExecutionDependencies(
            @NonNull final LayerJob layerJob) {
        for (final WorkloadExecution wexec : layerJob.getWorkloadExecutions()) {
            final JobStart start = wexec.toJobStart();
            camViewBuilder.drawJobDependencies(start.getTaskID(),
                                               start.getTimestamp(),
                                               start.getJobID(),
                                               new int[]{layerJob.getJobID()});
        }
    }

    /**
     * For each layer, keeps the inference's executions whose executed entity is one of the layer's
     * workloads, and spans a job from their earliest start to their latest end. Example: starts
     * 100 and 150 with ends 180 and 220 give 100..220. Layers without executions get an empty
     * entry so findJobIDFor can skip them.
     */
    private static @NonNull ArrayList<Pair<Layer, Optional<LayerJob>>> layerJobsToBeDrawn(
            final @NonNull Inference inference, final @NonNull List<Layer> layers, final @NonNull List<WorkloadExecution> executions) {
        final var layerPairs = new ArrayList<Pair<Layer,Optional<LayerJob>>>();
        for (final Layer layer : layers) {
            final List<Workload> workloads = layer.workloads();
            final List<WorkloadExecution> wexecs = executions.stream().filter(e -> isExecutionOfAtLeastOneWorkload(e, workloads)).collect(Collectors.toList());
            if (wexecs.size() > 0) {
                final long startTime = minStartTime(wexecs);
                final long endTime = maxEndTime(wexecs);
                final Network network = inference.getNetwork();
                // Checked only for layers that have executions, so the throw depends on the layer
                // having some.
                if (network == null) {
                    throw new TimelineDecoderException("network is not defined for inference " + inference);
                }
                final LayerJob job = new LayerJob(network.getTaskId(),
                                            layer.getTrackId(),
                                            ID_GENERATOR.getAndIncrement(),
                                            startTime,
                                            endTime,
                                            layer.getName(),
                                            wexecs);
                layerPairs.add(new Pair<>(layer,Optional.of(job)));
            } else {
                layerPairs.add(new Pair<>(layer,Optional.empty()));
            }
        }
        return layerPairs;
    }

    /**
     * Inputs that produced no job add nothing, so a dependency is not carried through an
     * unexecuted layer to the layers feeding it.
     */
    private static @NonNull TIntArrayList findDependenciesFor(
            final @NonNull Layer layer,
            final List<Pair<Layer, Optional<LayerJob>>> layerPairs) {
        final List<@NonNull Layer> inputs = layer.getInputs();
        final TIntArrayList depJobIDs = new TIntArrayList();
        for (final Layer input : inputs) {
            final int jobID = findJobIDFor(input.getGuid(), layerPairs);
            if (jobID >= 0) {
                depJobIDs.add(jobID);
            }
        }
        return depJobIDs;

    }

    /**
     * Linear search; -1 means none, which no generated job id can equal because they start at
     * 10000.
     */
    private static int findJobIDFor(final long layerGuid, final List<Pair<Layer, Optional<LayerJob>>> layerPairs) {
        for (final var pair : layerPairs) {
            if (pair.first.getGuid() == layerGuid && pair.second.isPresent()) {
                return pair.second.get().getJobID();
            }
        }
        return -1;
    }

    /**
     * An empty workload list matches nothing.
     */
    private static boolean isExecutionOfAtLeastOneWorkload(
            final @NonNull WorkloadExecution e, final @NonNull List<Workload> workloads) {
        return workloads.stream().anyMatch(w -> isExecutionOfWorkload(e,w));
    }

    /**
     * Matches by GUID; an execution of a non-workload or of nothing (instanceof is false for null)
     * never matches.
     */
    private static boolean isExecutionOfWorkload(
            final @NonNull WorkloadExecution exec, final @NonNull Workload workload) {
        final Entity entity = exec.getExecutionOfEntity();
        if (entity instanceof Workload w) {
            if (workload.getGuid() == w.getGuid()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Throws if the inference was never given a network through a relationship.
     */
    private static @NonNull List<Layer> findLayersForInference(final @NonNull Inference entity) {
        final Network network = entity.getNetwork();
        if (network == null) {
            throw new TimelineDecoderException("unexpected null network for inference " + entity.getGuid());
        }
        return network.layers();
    }

    /**
     * Throws if any execution lacks a start event; callers pass only non-empty lists, so
     * Long.MAX_VALUE is never returned.
     */
    private static long minStartTime(final @NonNull List<WorkloadExecution> executions) {
        long min = Long.MAX_VALUE;
        for (final WorkloadExecution w : executions) {
            final Event start = w.getStartEvent();
            if (start == null) {
                throw new TimelineDecoderException("workload execution " + w + " has no start event");
            }
            if (start.timestamp < min) {
                min = start.timestamp;
            }
        }
        return min;
    }

    /**
     * Throws if any execution lacks an end event; like minStartTime it is only called with
     * non-empty lists.
     */
    private static long maxEndTime(final @NonNull List<WorkloadExecution> executions) {
        long max = Long.MIN_VALUE;
        for (final WorkloadExecution w : executions) {
            final Event end = w.getEndEvent();
            if (end == null) {
                throw new TimelineDecoderException("workload execution " + w + " has no end event");
            }
            if (end.timestamp > max) {
                max = end.timestamp;
            }
        }
        return max;
    }

    /**
     * Removes the network and every inference, layer, workload and execution whose network equals
     * it, along with their type records; events, labels, event classes and stashed names stay.
     */
    private void removeNetworkEntitiesFromAppropriateMaps(final Network network) {
        networks.remove(network.getGuid());
        entityTypes.remove(network.getGuid());
        removeNetworkFromMap(network, inferences);
        removeNetworkFromMap(network, layers);
        removeNetworkFromMap(network, workloads);
        removeNetworkFromMap(network, workloadExecutions);
    }

    /**
     * GUIDs are gathered during forEachEntry and removed only afterwards, so the map is not
     * changed while it is being walked.
     */
    private <@NonNull T extends INetworkable> void removeNetworkFromMap(final Network network, final @NonNull TLongObjectMap<T> map) {
        final Set<Long> setOfGuidsThatCorrespondWithNetwork = new HashSet<>(); // collected first, removed after the iteration
        map.forEachEntry((guid, value) -> {
            final @Nullable Network net = value.getNetwork();
            if (net != null && net.equals(network)) {
                setOfGuidsThatCorrespondWithNetwork.add(guid);
            }
            return true;
        });
        setOfGuidsThatCorrespondWithNetwork.forEach(guid -> {
            map.remove(guid);
            entityTypes.remove(guid);
        });
    }

    /**
     * The tail takes the head's network when the head is a network, or else the network the head
     * already carries. If the head has none yet, the tail stays without one and nothing updates it
     * later. Example: network N with child layer L gives L N; L's child workload then gets N too.
     */
    private void realiseAndSetNetwork(final long headGuid, final long tailGuid) {
        final INetworkable networkableEntity = getINetworkableFromAppropriateMaps(tailGuid);
        if (networkableEntity != null) {
            final Network headNetwork = networks.get(headGuid);
            if (headNetwork != null) { // the head entity is a network

                networkableEntity.setNetwork(headNetwork);

            } else { // the head entity is a parent or the executed entity

                final INetworkable networkableParentOrExecutionEntity = getINetworkableFromAppropriateMaps(headGuid);
                if (networkableParentOrExecutionEntity != null) {
                    final @Nullable Network parentOrExecutionNetwork = networkableParentOrExecutionEntity.getNetwork();
                    if (parentOrExecutionNetwork != null) {

                        networkableEntity.setNetwork(parentOrExecutionNetwork);

                    }
                }
            }
        }
    }

    /**
     * Only inferences, layers, workloads and workload executions carry a network; networks and
     * UNKNOWN GUIDs give null.
     */
    @SuppressWarnings("unchecked")
    private @Nullable INetworkable getINetworkableFromAppropriateMaps(final long guid) {
        final EntityType type = entityTypes.get(guid);
        if (type == null) {
            return null;
        }
        switch (type) {
            case WORKLOAD: {
                return workloads.get(guid);
            }
            case INFERENCE : {
                return inferences.get(guid);
            }
            case LAYER: {
                return layers.get(guid);
            }
            case WORKLOAD_EXECUTION : {
                return workloadExecutions.get(guid);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Inferences and workload executions are the only entities that can be marked as an execution
     * of another.
     */
    @SuppressWarnings("unchecked")
    private @Nullable IExecutionEntity getIExecutionEntityFromAppropriateMaps(final long guid) {
        final EntityType type = entityTypes.get(guid);
        if (type == null) {
            return null;
        }
        switch (type) {
            case INFERENCE : {
                return inferences.get(guid);
            }
            case WORKLOAD_EXECUTION : {
                return workloadExecutions.get(guid);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Networks, layers and workloads are the only entities drawn as tracks.
     */
    @SuppressWarnings("unchecked")
    private @Nullable ITrackable getITrackableFromAppropriateMaps(final long guid) {
        final EntityType type = entityTypes.get(guid);
        if (type == null) {
            return null;
        }
        switch (type) {
            case NETWORK : {
                return networks.get(guid);
            }
            case LAYER:
                return layers.get(guid);
            case WORKLOAD:
                return workloads.get(guid);
            default:
                return null;
        }
    }

    /**
     * Inferences and workload executions are the only entities drawn as jobs from start and end
     * events.
     */
    @SuppressWarnings("unchecked")
    private @Nullable CAMJobEntity getCamJobEntityFromAppropriateMap(final long guid) {
        final EntityType type = entityTypes.get(guid);
        if (type == null) {
            return null;
        }
        switch (type) {
            case INFERENCE:
                return inferences.get(guid);
            case WORKLOAD_EXECUTION:
                return workloadExecutions.get(guid);
            default:
                return null;
        }
    }

    /**
     * Covers all five maps; UNKNOWN or unlisted types give null, which callers treat as "not yet
     * typed".
     */
    @SuppressWarnings("unchecked")
    private @Nullable Entity getEntityFromAppropriateMap(final long guid) {
        final EntityType type = entityTypes.get(guid);
        if (type == null) {
            return null;
        }
        switch (type) {
            case NETWORK:
                return networks.get(guid);
            case INFERENCE:
                return inferences.get(guid);
            case LAYER:
                return layers.get(guid);
            case WORKLOAD:
                return workloads.get(guid);
            case WORKLOAD_EXECUTION:
                return workloadExecutions.get(guid);
            default: {
                return null;
            }
        }
    }

    /**
     * In cases where a name is provided for an entity before its type has been specified the assignment
     * will be added to the namesSentBeforeType list.
     */
    private void assignNameToEntityIfItExists(final long headGuid, @NonNull final String label) {
        final Entity entity = getEntityFromAppropriateMap(headGuid);
        if (entity == null) {
            if (DEBUG) {
                System.out.println("assignNameToEntityIfItExists received an entity where the type was not sent before the name");
            }
            // A later name for the same GUID replaces the stashed one; a GUID whose type never
            // gets an object keeps its name here.
            namesSentBeforeType.put(headGuid, label);
        } else {
            entity.setName(label);
        }
    }

    /**
     * The stashed name is removed whatever the type, so for a type that builds no object it is
     * discarded.
     */
    private void createEntityAndPutIntoMap(final long headGuid, final EntityType type) {
        // some entities have had their names sent before their type;
        // these can be used if they are found in namesSentBeforeType
        final @Nullable String potentialName = namesSentBeforeType.remove(headGuid);

        switch (type) {
            case NETWORK : {
                // Each new object consumes one generator value, so ids depend on the order
                // entities are typed.
                final Network network = new Network(headGuid, ID_GENERATOR.getAndIncrement());
                if (potentialName != null) {
                    network.setName(potentialName);
                }
                networks.put(headGuid, network);
                break;
            }
            case INFERENCE: {
                final Inference inference = new Inference(headGuid, ID_GENERATOR.getAndIncrement());
                if (potentialName != null) {
                    inference.setName(potentialName);
                }
                inferences.put(headGuid, inference);
                break;
            }
            case LAYER:
                final Layer layer = new Layer(headGuid, ID_GENERATOR.getAndIncrement());
                if (potentialName != null) {
                    layer.setName(potentialName);
                }
                layers.put(headGuid, layer);
                break;
            case WORKLOAD: {
                final Workload workload = new Workload(headGuid, ID_GENERATOR.getAndIncrement());
                if (potentialName != null) {
                    workload.setName(potentialName);
                }
                workloads.put(headGuid, workload);
                break;
            }
            case WORKLOAD_EXECUTION: {
                final WorkloadExecution workloadExe = new WorkloadExecution(headGuid, ID_GENERATOR.getAndIncrement());
                if (potentialName != null) {
                    workloadExe.setName(potentialName);
                }
                workloadExecutions.put(headGuid, workloadExe);
                break;
            }
            // No object is built for UNKNOWN or other types, but entityTypes still records the
            // type set by the caller.
            default: {
                if (DEBUG) {
                    System.out.println("Not creating and placing into a map an entity with type: " + type);
                }
            }
        }
    }

    /**
     * Throws a TimelineDecoderException if the label GUID is unknown.
     */
    private @NonNull String requireLabel(final long guid)
    {
        return require(labels,guid,"Label");
    }

    /**
     * Throws a TimelineDecoderException if the event class GUID is unknown.
     */
    private @NonNull String requireEventClass(final long guid)
    {
        return require(eventClasses,guid,"Eventclass");
    }

    /**
     * Throws a TimelineDecoderException if the event GUID is unknown.
     */
    private @NonNull Event requireEvent(final long guid)
    {
        return require(events,guid,"Event");
    }

    /**
     * A missing GUID throws with the kind and GUID, e.g. "Missing Label with GUID 42"; a key
     * mapped to null is treated as missing.
     */
    private static <T> @NonNull T require(final @NonNull TLongObjectMap<T> map, final long guid, final @NonNull String label)
    {
        final T result = map.get(guid);
        if (result == null) {
            throw new TimelineDecoderException(String.format("Missing %s with GUID %d", label, guid));
        }
        return result;
    }

}
