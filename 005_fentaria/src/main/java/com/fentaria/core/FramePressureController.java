/*
 * Turns raw frame durations into a pressure level from 0 to 3. It uses an exponential moving
 * average that gives each new frame 12% weight. The level rises after enough overloaded frames, or
 * at once after a run of severe spikes, and falls one step at a time after enough frames near
 * budget. Only sampleNanos changes state, so samples are expected from one thread; level and emaMs
 * are volatile for readers on other threads.
 */
package com.fentaria.core;

public final class FramePressureController {
    private final int overloadFramesRequired;
    private final int recoveryFramesRequired;
    private volatile int level;
    private volatile double emaMs = Double.NaN;
    private int overloadedFrames;
    private int recoveredFrames;
    private int severeSpikeScore;
    /**
     * Starting at 1000 lets a spike escalation happen right away, without waiting out the 20-frame
     * gap.
     */
    private int framesSinceRapidEscalation = 1000;
    private long samples;

    public FramePressureController(NitwitConfig c) {
        overloadFramesRequired = c.overloadFrames;
        recoveryFramesRequired = c.recoveryFrames;
    }

    public void sampleNanos(long nanos, double budgetMs) {
        // Samples that are zero, longer than 5 s, or come with a budget outside 8 to 250 ms are
        // dropped.
        if (nanos <= 0L || nanos > 5_000_000_000L || !Double.isFinite(budgetMs) || budgetMs < 8.0 || budgetMs > 250.0) return;
        double ms = nanos / 1_000_000.0;
        // Example: an average of 16 ms and a 40 ms frame give 16*0.88 + 40*0.12 = 18.88 ms.
        emaMs = Double.isNaN(emaMs) ? ms : emaMs * 0.88 + ms * 0.12;
        samples++;
        // With a 16.667 ms budget, a frame of 200 ms or more adds 3, a frame of 80 ms or more adds
        // 2, and anything shorter takes 1 away. The score is capped at 12.
        if (ms >= Math.max(200.0, budgetMs * 7.0)) severeSpikeScore = Math.min(12, severeSpikeScore + 3);
        else if (ms >= Math.max(80.0, budgetMs * 3.0)) severeSpikeScore = Math.min(12, severeSpikeScore + 2);
        else severeSpikeScore = Math.max(0, severeSpikeScore - 1);
        framesSinceRapidEscalation++;

        // Two 200 ms frames are enough. The jump goes to at least level 2, so level 0 goes
        // straight to 2, and jumps are spaced at least 20 frames apart.
        if (severeSpikeScore >= 6 && framesSinceRapidEscalation >= 20 && level < 3) {
            level = Math.min(3, Math.max(2, level + 1));
            overloadedFrames = recoveredFrames = severeSpikeScore = 0;
            framesSinceRapidEscalation = 0;
            return;
        }

        // With a 16.667 ms budget, these thresholds are about 37.5, 29.2 and 21.7 ms.
        int target = (emaMs >= budgetMs * 2.25) ? 3
                : (emaMs >= budgetMs * 1.75) ? 2
                : (emaMs >= budgetMs * 1.30) ? 1
                : 0;
        if (target > level) {
            overloadedFrames++;
            recoveredFrames = 0;
            // A level-3 target needs only half the frames, with a floor of 12; for example 40
            // becomes 20.
            int required = target >= 3 ? Math.max(12, overloadFramesRequired / 2) : overloadFramesRequired;
            if (overloadedFrames >= required) { level = Math.min(3, Math.max(level + 1, target)); overloadedFrames = 0; }
        } else if (emaMs <= budgetMs * 1.08) {
            // Recovery counts only when the average is within 8% of budget, about 18 ms at 60 fps.
            overloadedFrames = 0;
            recoveredFrames++;
            if (recoveredFrames >= recoveryFramesRequired && level > 0) { level--; recoveredFrames = 0; }
        } else {
            // Between recovery and the next threshold, the overload count decays instead of
            // resetting.
            overloadedFrames = Math.max(0, overloadedFrames - 1);
            recoveredFrames = 0;
        }
    }

    public int level() { return level; }
    public double averageFrameMs() { return emaMs; }
    public long samples() { return samples; }

    public void reset() {
        level = overloadedFrames = recoveredFrames = severeSpikeScore = 0;
        framesSinceRapidEscalation = 1000;
        emaMs = Double.NaN;
        samples = 0L;
    }
}
