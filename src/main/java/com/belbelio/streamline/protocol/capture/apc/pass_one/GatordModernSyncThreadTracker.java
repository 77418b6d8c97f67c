package com.belbelio.streamline.protocol.capture.apc.pass_one;

import com.belbelio.utils.numbers.UnsignedLong;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * 
 * A data class that tracks the gatord sync thread's names to detect the local clock base.
 * 
 *
 */
public class GatordModernSyncThreadTracker implements IGatordSyncThreadTracker {
    public static final @NonNull String GATORD_SYNC_THREAD_COMM = "gator-sync-0";
    public static final @NonNull Pattern GATORD_SYNC_THREAD_COMM_COUNT_PATTERN = Pattern.compile("gds-(\\d+)-");

    private @Nullable Integer gatordSyncTid;
    private @Nullable Integer maybeGatordSyncTid;

    private @Nullable Long lastMaybeMonotonicDelta;
    private @Nullable Long detectedLocalClockBase;
    private boolean nosync = false;

    @Override
    public boolean canCalculateLocalClockBase() {
        // Ready once a base has been detected, or as soon as no-sync is set, since then there is
        // no base to wait for.
        if (!nosync && detectedLocalClockBase == null) {
            return false;
        }
        return true;
    }

    @Override
    public @Nullable Long getLocalClockBase(long monotonicDeltaBase) {
        // No-sync wins over any detected base; the monotonic delta argument is not used here.
        if (nosync) {
            return null;
        }
        return detectedLocalClockBase;
    }

    @Override
    public void trackSwitch(long localClock, int tid) {
        // Do nothing, only the thread names are tracked
        return;
    }

    @Override
    public void setNoSync(boolean nosync) {
        // nosync can only get switched on, never off
        if (nosync) {
            this.nosync = true;
        }
    }

    @Override
    public void trackComm(int tid, @NonNull String comm, @Nullable Long localClock) {
        // Track the gatord_sync_thread internally
        if (GATORD_SYNC_THREAD_COMM.equals(comm)) {
            if (gatordSyncTid == null) {
                gatordSyncTid = tid;
            }
            else if (gatordSyncTid != tid) {
                // Only one thread may carry the sync name; a second thread id with it is treated
                // as an error.
                throw new AssertionError();
            }
        }

        // Look for the beginning of the gatord sync thread
        else if (gatordSyncTid == null) {

            // Look for evidence that we think could be the beginning of the gatord sync thread.
            // Verify that we're reading the threads in order.
            final Matcher m = GATORD_SYNC_THREAD_COMM_COUNT_PATTERN.matcher(comm);
            if (!m.matches()) {
                return;
            }
            final Integer localMaybeGatordSyncTid = this.maybeGatordSyncTid;
            final Long localLastMaybeMonotonicDelta = this.lastMaybeMonotonicDelta;
            // Thread name is like gds-xxxxxx- where xxxxxx is the time in uS
            final long maybeMonotonicDelta = Long.parseLong(m.group(1), 10);
            // The first matching name only makes this thread a candidate. A later name from the
            // same thread with a larger count confirms it; a name from another thread drops the
            // candidate.
            if (localMaybeGatordSyncTid == null) {
                this.maybeGatordSyncTid = tid;
                this.lastMaybeMonotonicDelta = maybeMonotonicDelta;
            }
            else if (localMaybeGatordSyncTid == tid) {
                // Holds because the delta is stored every time a candidate is set.
                assert localLastMaybeMonotonicDelta != null;
                final long delta = maybeMonotonicDelta - localLastMaybeMonotonicDelta;
                if (delta > 0) {
                    // We found a gatord_sync_thread in the correct order
                    gatordSyncTid = tid;
                }
            }
            else {
                // We found a gatord_sync_thread in the wrong order.
                this.maybeGatordSyncTid = null;
            }
        }

        // Extract each sync point for the gatord sync thread
        else if ((localClock != null) && (gatordSyncTid == tid)) {

            // Extract and record the monotonic time from the currently running sync thread
            // If not a name with a sync thread time, do nothing
            final Matcher m = GATORD_SYNC_THREAD_COMM_COUNT_PATTERN.matcher(comm);
            if (!m.matches()) {
                return;
            }

            // Record the one with the smallest base
            // Thread name is like gds-xxxxxx- where xxxxxx is the time in uS
            final long uSecondsSinceStart = Long.parseLong(m.group(1), 10);
            // The microsecond count is scaled by 1000 to match localClock. For example, clock
            // 5,000,000 with gds-2000- gives 5,000,000 - 2,000,000 = 3,000,000.
            final long detectedBase = localClock - (uSecondsSinceStart * 1000);
            final Long localDetectedLocalClockBase = this.detectedLocalClockBase;
            // Compared as unsigned, so a base that went negative counts as very large and never
            // replaces a smaller one.
            if ((localDetectedLocalClockBase == null) || (UnsignedLong.compare(detectedBase, localDetectedLocalClockBase) < 0)) {
                this.detectedLocalClockBase = detectedBase;
            }
        }
    }
}
