/*
 * Checks the counts and times one game statistic keeps, and how it merges another into itself.
 */
package com.obbetec.wordflow.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameStatTest {
    @Test
    public void recordsPlayedAndCompletedGamesWithBestAverageAndLongestTime() {
        GameStat stat = new GameStat();
        // A time of 0 counts as played but not completed, and the best time stays 0.
        stat.addElapsed(0, 0);
        assertEquals(1, stat.getPlayedCount());
        assertEquals(0, stat.getCompletedCount());
        assertEquals(0, stat.getMinTime());

        stat.addElapsed(0, 30000);
        stat.addElapsed(0, 60000);
        assertEquals(3, stat.getPlayedCount());
        assertEquals(2, stat.getCompletedCount());
        assertEquals(30000, stat.getMinTime());
        // 45000 is (30000 + 60000) / 2: the average covers the two completed games and leaves out
        // the zero.
        assertEquals(45000, stat.getAvgTime());
        assertEquals(60000, stat.getMaxTime());
    }

    @Test
    public void mergeKeepsHigherCountsAndTheWiderTimes() {
        GameStat local = new GameStat();
        local.addElapsed(0, 50000);
        GameStat remote = new GameStat();
        remote.addElapsed(0, 20000);
        remote.addElapsed(0, 40000);
        remote.addElapsed(0, 0);

        // After the merge, played is 3 and completed is 2, the remote's larger counts rather than
        // sums. The times span both sides, 20000 to 50000, and the average 30000 is the remote's,
        // not mixed with the local 50000.
        local.addElapsed(remote);
        assertEquals(3, local.getPlayedCount());
        assertEquals(2, local.getCompletedCount());
        assertEquals(30000, local.getAvgTime());
        assertEquals(20000, local.getMinTime());
        assertEquals(50000, local.getMaxTime());
    }
}
