/*
 * Adds up elapsed milliseconds over start/stop intervals; startedAt of -1 means not running, so a
 * repeated start or stop does nothing.
 */
package com.obbetec.wordflow.common;

public class Stopwatch {
    private long elapsedMillis = 0;
    private long startedAt = -1;

    public void start() {
        if (startedAt == -1) {
            startedAt = System.currentTimeMillis();
        }
    }
    public void setElapsed(long time) {
        elapsedMillis = time;
        startedAt = -1;
    }

    public void stop() {
        if (startedAt != -1) {
            long now = System.currentTimeMillis();

            elapsedMillis += now - startedAt;
            startedAt = -1;
        }
    }

    public long getElapsed() {
        if(startedAt==-1) return elapsedMillis;
        // While running, the open interval is added: 5000 stored plus 1200 since start reads as
        // 6200.
        return elapsedMillis+ (System.currentTimeMillis() - startedAt);
    }
}
