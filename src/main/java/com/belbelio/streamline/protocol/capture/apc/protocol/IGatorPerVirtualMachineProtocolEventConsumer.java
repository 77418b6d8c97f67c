/*
 * Receives the events decoded from one machine's frames before any timestamp is mapped. Timed
 * events carry the frame address, the clock source and a raw time on that clock. Setup events
 * carry no time: perf attributes and their id-to-key links, tracepoint formats, kallsyms,
 * processing element and capture properties. Raw payloads (external channel data, perf data and
 * aux buffers) are passed through as bytes for later decoding.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol;

import com.belbelio.streamline.ftrace.TracepointFormat;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.misc.TaskId;

import java.io.IOException;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Takes the protocol events of one (virtual) machine as its frames are decoded, with their raw
 * timestamps.
 */
public interface IGatorPerVirtualMachineProtocolEventConsumer {
    /**
     * Why a thread stopped running.
     */
    enum SchedulerSwitchReason {
        /**
         * The reason values a scheduler switch can carry. The same type is passed to schedSwitch
         * of the pass-two event stream.
         */
        SCHEDULED, CONTENTION, WAIT_IO
    }

    /**
     * A counter value: of a device when the device number is set, of a task when the task is set,
     * else system-wide.
     */
    void counter(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
            @Nullable Integer deviceNumber, @Nullable TaskId taskId, int key, long value) throws IOException;

    /**
     * deviceNumber and localClock may be null. The comm and image names come as strings.
     */
    void threadProperties(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
            @Nullable Integer deviceNumber, @NonNull TaskId taskId, @NonNull String comm, @NonNull String image,
            @Nullable Long localClock) throws IOException;

    /**
     * Formats of tracepoint events, passed to tracepointEvent of the pass-two stream with the raw
     * bytes of each event.
     */
    void tracepointFormat(@NonNull TracepointFormat tracepointFormat) throws IOException;

    /**
     * The kernel symbol table as one string.
     */
    void kAllSyms(@NonNull String kallsyms) throws IOException;

    /**
     * A task's memory maps, as /proc/PID/maps shows them.
     */
    void threadMaps(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp,
            @NonNull TaskId taskId, @NonNull String maps) throws IOException;

    /**
     * online tells whether the CPU came online or went offline. The CPU is given by number, not by
     * processing element reference.
     */
    void idle(@NonNull APCFrameAddress address, @NonNull ClockSource clockSource, long timestamp, int cpu,
            boolean online) throws IOException;

    /**
     * Gives the attribute for a key. The call below links a perf event id to such a key.
     */
    void addPerfEventAttributeByKey(int key, @NonNull EventAttribute attribute) throws IOException;

    void addPerfEventAttributeIdToKeyMapping(long id, int key) throws IOException;

    /**
     * The VM and fd together name one channel, as ExternalProtocolChannel does.
     */
    void externalClosed(int fd) throws IOException;

    /**
     * offset places this data within the channel's data. data holds the raw bytes of the channel.
     */
    void externalData(@NonNull APCFrameAddress address, int fd, int offset, byte @NonNull [] data) throws IOException;

    void metadata(@NonNull APCFrameAddress address, @NonNull String key, @NonNull String value) throws IOException;

    /**
     * offset places the data within that CPU's aux buffer.
     */
    void perfAuxBuffer(@NonNull APCFrameAddress address, int cpu, long offset, byte @NonNull [] data)
            throws IOException;

    void perfDataBuffer(@NonNull APCFrameAddress address, int cpu, byte @NonNull [] data) throws IOException;

    /**
     * Carries a raw monotonic time together with a vcount and freq. The timestamp is given as its
     * own parameter rather than as a clock source and time.
     */
    void perfSpeSyncEvent(int cpu, long monotonicRaw, long vcount, long freq) throws IOException;

    /**
     * cluster is null when the core has none.
     */
    void processingElementProperties(int core, int cpuid, @NonNull String name, @Nullable Integer cluster)
            throws IOException;

    /**
     * The capture's clocks at one moment (wall clock, boot, monotonic), a nosync flag, and
     * key-value attributes.
     */
    void captureProperties(long wallClock, long boot, long monotonic, boolean nosync,
            @NonNull Map<@NonNull String, @NonNull String> attributes) throws IOException;
}
