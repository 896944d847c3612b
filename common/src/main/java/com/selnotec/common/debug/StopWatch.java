package com.selnotec.common.debug;

/**
 * Measures elapsed time: the times between each start and the following stop add up.
 */
public class StopWatch {

    private long startedAt = -1L;

    private long elapsedNanos;

    /**
     * Starts (or restarts) measuring.
     *
     * @return this stop watch.
     */
    public StopWatch start() {
        startedAt = System.nanoTime();
        return this;
    }

    /**
     * Stops measuring and adds the time since the start.
     *
     * @return the elapsed time of all measurements in milliseconds.
     */
    public long stop() {
        if (startedAt >= 0L) {
            elapsedNanos += System.nanoTime() - startedAt;
            startedAt = -1L;
        }
        return elapsedNanos / 1000000L;
    }
}
