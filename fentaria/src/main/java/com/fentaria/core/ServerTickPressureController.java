/*
 * Turns server tick durations into a pressure level from 0 to 3. Each sample() updates a rolling
 * window of the last 40 valid ticks, then moves the level at most one step toward the level its
 * average calls for, after a run of agreeing samples. level and averageTickMs are volatile so
 * other threads can read them.
 */
package com.fentaria.core;

import java.util.Arrays;

public final class ServerTickPressureController {
    private static final int WINDOW_SIZE = 40;
    private static final int RAISE_TICKS = 20;
    private static final int RECOVERY_TICKS = 100;
    // Samples outside (0, MAX_VALID_TICK_NANOS] are ignored as malformed timer input.
    private static final long MAX_VALID_TICK_NANOS = 5_000_000_000L;

    private final long thresholdNanos;
    private final long[] window = new long[WINDOW_SIZE];
    private int sampleCount;
    private int nextIndex;
    private long totalNanos;
    private long maxNanos;
    private int overloadTicks;
    private int recoveryTicks;
    private volatile int level;
    private volatile double averageTickMs = Double.NaN;

    public ServerTickPressureController(double thresholdTickMs) {
        // A threshold below 20 ms or not finite falls back to 50 ms, stored as 50,000,000 ns.
        if (!Double.isFinite(thresholdTickMs) || thresholdTickMs < 20.0) thresholdTickMs = 50.0;
        thresholdNanos = (long) (thresholdTickMs * 1_000_000.0);
    }

    public void sample(long tickNanos) {
        if (tickNanos <= 0L || tickNanos > MAX_VALID_TICK_NANOS) return;

        long replaced = window[nextIndex];
        // Checked before the slot is overwritten: if the evicted sample was the maximum, the
        // window is rescanned; otherwise comparing with the new sample suffices.
        boolean removingMaximum = sampleCount == WINDOW_SIZE && replaced == maxNanos;
        if (sampleCount == WINDOW_SIZE) totalNanos -= replaced; else sampleCount++;
        window[nextIndex] = tickNanos;
        totalNanos += tickNanos;
        nextIndex = (nextIndex + 1) % WINDOW_SIZE;
        if (removingMaximum) {
            maxNanos = 0L;
            for (long value : window) maxNanos = Math.max(maxNanos, value);
        } else {
            maxNanos = Math.max(maxNanos, tickNanos);
        }

        // The pressure level follows the rolling average tick time, moving one step at a time.
        averageTickMs = totalNanos / (double) sampleCount / 1_000_000.0;
        // With a 50 ms threshold, 67.5 ms or more targets 3, 50 ms or more 2, and 40 ms or more 1.
        int target = targetLevel(averageTickMs, thresholdNanos / 1_000_000.0);
        // Rising needs 20 consecutive samples above the current level, falling needs 100 below,
        // and a sample at the current level clears both runs; a steady 70 ms average lifts the
        // level from 0 to 3 after 60 samples.
        if (target > level) {
            overloadTicks++; recoveryTicks = 0;
            if (overloadTicks >= RAISE_TICKS) {
                level = Math.min(target, level + 1);
                overloadTicks = 0;
            }
        } else if (target < level) {
            recoveryTicks++; overloadTicks = 0;
            if (recoveryTicks >= RECOVERY_TICKS) {
                level--;
                recoveryTicks = 0;
            }
        } else {
            overloadTicks = 0;
            recoveryTicks = 0;
        }
    }

    static int targetLevel(double average, double threshold) {
        if (!Double.isFinite(average) || !Double.isFinite(threshold) || threshold <= 0.0) return 0;
        if (average >= threshold * 1.35) return 3;
        if (average >= threshold) return 2;
        return average >= threshold * 0.80 ? 1 : 0;
    }

    public int level() { return level; }
    public double averageTickMs() { return averageTickMs; }

    public void reset() {
        Arrays.fill(window, 0L); sampleCount = 0; nextIndex = 0; totalNanos = 0L;
        maxNanos = 0L; overloadTicks = 0; recoveryTicks = 0; level = 0;
        averageTickMs = Double.NaN;
    }
}
