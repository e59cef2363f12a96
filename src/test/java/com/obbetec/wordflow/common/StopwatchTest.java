/*
 * Checks that the stopwatch adds running time to the value setElapsed gave it, that stop freezes
 * it and that setElapsed also stops it.
 */
package com.obbetec.wordflow.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StopwatchTest {
    @Test
    public void keepsTimeOnlyWhileRunningAndSetElapsedStopsIt() throws InterruptedException {
        Stopwatch watch = new Stopwatch();
        watch.setElapsed(5000);
        assertEquals(5000, watch.getElapsed());

        long before = System.currentTimeMillis();
        watch.start();
        Thread.sleep(20);
        // A second start while running keeps counting rather than restarting, which the 5020 lower
        // bound below needs.
        watch.start();
        watch.stop();
        long stopped = watch.getElapsed();
        // The upper bound is 5000 plus all the wall time since just before the first start.
        assertTrue(stopped >= 5020 && stopped <= 5000 + System.currentTimeMillis() - before);
        Thread.sleep(20);
        assertEquals(stopped, watch.getElapsed());

        watch.start();
        watch.setElapsed(0);
        Thread.sleep(20);
        assertEquals(0, watch.getElapsed());
    }
}
