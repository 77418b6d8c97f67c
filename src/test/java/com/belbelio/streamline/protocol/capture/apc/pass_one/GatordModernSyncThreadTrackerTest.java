/*
 * Checks how the sync thread tracker derives a local clock base from gatord sync thread names
 * reported through trackComm, when it can give one, and how the sync thread name is kept to one
 * thread.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_one;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GatordModernSyncThreadTrackerTest {
    @Test
    void clockBaseComesFromSyncThreadNames() {
        final GatordModernSyncThreadTracker tracker = new GatordModernSyncThreadTracker();
        tracker.trackComm(7, "gds-1000-", Long.valueOf(1_000_000));
        tracker.trackComm(8, "gds-500-", Long.valueOf(1_000_000));
        assertFalse(tracker.canCalculateLocalClockBase());
        // Another thread dropped the candidate; tid 9 now shows a rising count and becomes the sync thread.
        tracker.trackComm(9, "gds-1000-", Long.valueOf(1_000_000));
        tracker.trackComm(9, "gds-2000-", Long.valueOf(1_000_000));
        tracker.trackComm(9, "gds-3000-", Long.valueOf(5_000_000));
        tracker.trackComm(9, "gds-4000-", Long.valueOf(7_000_000));
        tracker.trackComm(9, "gds-5000-", Long.valueOf(6_000_000));
        tracker.trackComm(10, "gds-6000-", Long.valueOf(1));
        assertTrue(tracker.canCalculateLocalClockBase());
        // The base equals the time of tid 9's last name less its count times 1000, so 6,000,000 −
        // 5000 × 1000 = 1,000,000; tid 10's later name leaves it unchanged.
        assertEquals(Long.valueOf(1_000_000), tracker.getLocalClockBase(0));
        tracker.setNoSync(true);
        tracker.setNoSync(false);
        // Setting noSync and then clearing it again leaves no base to give.
        assertNull(tracker.getLocalClockBase(0));
    }

    @Test
    void namedSyncThreadIsUniqueAndGivesBase() {
        final GatordModernSyncThreadTracker tracker = new GatordModernSyncThreadTracker();
        // Naming tid 3 with the sync thread name marks it before any count arrives, and no time is
        // needed for that.
        tracker.trackComm(3, GatordModernSyncThreadTracker.GATORD_SYNC_THREAD_COMM, null);
        tracker.trackComm(3, "gds-2-", Long.valueOf(10_000));
        // The same rule as the first test applies here: 10,000 − 2 × 1000 = 8,000.
        assertEquals(Long.valueOf(8_000), tracker.getLocalClockBase(0));
        // A second thread taking the sync thread name trips an assertion, so the name stays with
        // one thread.
        assertThrows(AssertionError.class,
                () -> tracker.trackComm(4, GatordModernSyncThreadTracker.GATORD_SYNC_THREAD_COMM, null));
    }
}
