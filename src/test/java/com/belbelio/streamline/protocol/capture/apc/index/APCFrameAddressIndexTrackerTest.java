/*
 * Checks how the frame index tracker orders captured frame addresses by their time mapped per VM,
 * and how it gathers external protocol messages into per-channel lists of sub-addresses. Frames
 * are fed in through frameTimestamp, perfFrameTimestamp, removeDeferredFrame and frameExternal,
 * and then read back once through createIndex or createExternalMessages.
 */
package com.belbelio.streamline.protocol.capture.apc.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbelio.streamline.protocol.capture.apc.APCFile;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.ExternalProtocolChannel;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.ExternalProtocolMessageProperties;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;
import com.belbelio.streamline.protocol.capture.apc.time.ITimestampMapper;
import com.belbelio.streamline.protocol.capture.apc.time.Timestamp;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class APCFrameAddressIndexTrackerTest {
    /**
     * Every address in these tests points into this one file, so entries differ only by offset.
     */
    private static final APCFile FILE = new APCFile(0, new File("0000000000"));

    private static APCFrameAddress at(long offset) {
        return new APCFrameAddress(FILE, offset, 10);
    }

    private static Timestamp raw(long time) {
        return new Timestamp(ClockSource.MONOTONIC_RAW, time);
    }

    @Test
    void framesAreOrderedByMappedTime() throws Exception {
        // VM 1's clock runs 1000 ahead of VM 0's.
        final APCFrameAddressIndexTracker tracker = new APCFrameAddressIndexTracker(false,
                vmUID -> new ITimestampMapper() {
                    @Override
                    public long mapTimestamp(ClockSource clockSource, long time) {
                        // VM 1's raw 1030 thus maps to 30, which places frame 20 between frame 100
                        // at 10 and frame 0 at 40.
                        return time - 1000 * vmUID;
                    }

                    @Override
                    public long mapSpeClock(int cpu, long cntvct) {
                        // Frame timestamps go only through mapTimestamp, so any call here fails
                        // the test.
                        throw new AssertionError();
                    }
                });
        tracker.frameTimestamp(at(0), 0, raw(50));
        // A second report for offset 0 with a smaller time, yet only one entry for offset 0 comes
        // out.
        tracker.frameTimestamp(at(0), 0, raw(40));
        tracker.frameTimestamp(at(20), 1, raw(1030));
        // Core 2's later frame at offset 60 carries 100, lower than this frame's 120, while core
        // 3's frame at 80 has no such neighbour and keeps 90.
        tracker.perfFrameTimestamp(at(40), 0, raw(120), 2);
        tracker.perfFrameTimestamp(at(60), 0, raw(100), 2);
        tracker.perfFrameTimestamp(at(80), 0, raw(90), 3);
        tracker.frameTimestamp(at(100), 0, raw(10));
        tracker.frameTimestamp(at(120), 0, raw(5));
        // Frame 120 was added with time 5 but is dropped here, so no entry at 5 appears.
        tracker.removeDeferredFrame(0, at(120));

        // The merged frame keeps its earlier time; core 2's earlier perf frame is capped to 100.
        assertEquals(List.of("100:10", "20:30", "0:40", "80:90", "40:100", "60:100"), tracker.createIndex().stream()
                .map(e -> e.address.offset + ":" + e.timestamp).collect(Collectors.toList()));
        // createIndex hands back what was collected and leaves the tracker empty, so a second call
        // yields an empty list.
        assertEquals(List.of(), tracker.createIndex());
    }

    @Test
    void externalMessagesAreSubAddressesPerChannel() {
        // No timestamped frame is reported in this test, so the mapper factory can return null.
        final APCFrameAddressIndexTracker tracker = new APCFrameAddressIndexTracker(true, vmUID -> null);
        final ExternalProtocolChannel a = new ExternalProtocolChannel(0, 5);
        final ExternalProtocolChannel b = new ExternalProtocolChannel(0, 2);
        // Each message becomes a sub-address with the frame offset plus its first number as the
        // offset and its second number as the length, so 200 with (3, 4) gives offset 203 and
        // length 4.
        tracker.frameExternal(at(200), new ExternalProtocolMessageProperties(a, 3, 4));
        // Added after offset 200, yet its 102 comes out ahead of 203 in the channel's list.
        tracker.frameExternal(at(100), new ExternalProtocolMessageProperties(a, 2, 6));
        // A zero-length message still makes channel b a key, but with an empty list.
        tracker.frameExternal(at(300), new ExternalProtocolMessageProperties(b, 0, 0));
        assertEquals(Map.of(a, List.of(new APCFrameAddress(FILE, 102, 6), new APCFrameAddress(FILE, 203, 4)),
                b, List.of()), tracker.createExternalMessages());
    }
}
