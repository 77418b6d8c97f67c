/*
 * Checks that a job's start and stop with the same UID are paired into one reported job and that
 * dependencies attach to that job. It also checks that closing reports an unstopped job ending at
 * the constructor's end time, together with one warning.
 */
package com.belbelio.streamline.analysis.database.stream.cam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbelio.streamline.jni.common.WarningItem;

import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CAMJobAggregatorTest {
    @Test
    void jobsArePairedByUIDAndAnUnstoppedJobEndsAtTheVmEnd() throws Exception {
        final List<List<Object>> jobs = new ArrayList<>();
        final List<WarningItem> warnings = new ArrayList<>();
        // The sink keeps six of its nine arguments; track, colour and detail are not checked.
        final CAMJobAggregator aggregator = new CAMJobAggregator(1000,
                (jobUID, start, name, track, end, primary, deps, colour, detail) -> jobs
                        .add(List.of(jobUID, start, name, end, primary, deps)),
                warnings::add);
        aggregator.camJobStart(1, 10, 0, "a", 0, "");
        aggregator.camJobStart(2, 15, 0, "b", 0, "");
        aggregator.camJobDependencies(1, 12, 4, new TIntHashSet(new int[] { 4, 5 }));
        aggregator.camJobStop(1, 20);
        aggregator.close();

        // Job 1 takes 4 and {4, 5} from its dependency call. Job 2 never stopped, so it ends at
        // 1000 with primary -1 and no dependencies.
        assertEquals(List.of(List.of(1, 10L, "a", 20L, 4, new TIntHashSet(new int[] { 4, 5 })),
                List.of(2, 15L, "b", 1000L, -1, new TIntHashSet())), jobs);
        assertEquals(1, warnings.size());
    }
}
