/*
 * Builds the WarningItem values that the import reports for problems in a capture's data. Each
 * method returns a new item with a fixed title and message. Only the unknown queue warning
 * includes a value, the queue id written in hex.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two.warnings;

import com.belbelio.streamline.jni.common.WarningItem;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The warnings that the import raises about the data of a capture.
 */
public final class WarningsFactory {
    /**
     * Holds only static factories, so no instances are made.
     */
    private WarningsFactory() {
    }

    public static @NonNull WarningItem lostData() {
        return new WarningItem("Lost data",
                "The capture lost perf data: the target produced events faster than they were read.");
    }

    public static @NonNull WarningItem ftraceDataLost() {
        return new WarningItem("Lost ftrace data",
                "The ftrace buffer overflowed during the capture, so some trace events are missing.");
    }

    public static @NonNull WarningItem missingMaliTimelineData() {
        return new WarningItem("Missing Mali timeline data",
                "The Mali timeline was captured but holds no GPU activity.");
    }

    public static @NonNull WarningItem unknownMaliTimelineQueue(long queueId) {
        // Long.toHexString writes the id as an unsigned number in lower case with no padding. For
        // example, 255 gives "0xff" and -1 gives "0xffffffffffffffff".
        return new WarningItem("Unknown Mali timeline queue",
                "The Mali timeline names a GPU queue of unknown type: 0x" + Long.toHexString(queueId) + ".");
    }
}
