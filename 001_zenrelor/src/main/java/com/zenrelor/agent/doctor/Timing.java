/*
 * Wall-clock timer started at construction. The first stop() or elapsed() call fixes the end, so
 * later elapsed() calls return the same seconds, for example "1.250".
 */
package com.zenrelor.agent.doctor;

public class Timing {
    private final long ts = System.currentTimeMillis();
    private long end = 0L;

    public void stop() {
        if (end == 0L) {
            end = System.currentTimeMillis();
        }
    }

    public String elapsed() {
        stop();
        return String.format("%.3f", (double) (end - ts) / 1000);
    }

}
