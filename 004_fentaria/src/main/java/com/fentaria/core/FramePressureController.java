/*
 * Turns rendered frame times, measured against a frame budget, into a pressure level from 0 to 3.
 * Each sampleNanos call folds one frame into an exponential moving average and a spike score. A
 * burst of severe spikes raises the level by one at once. Through the average, the level rises
 * only after a run of overloaded frames and falls one step after a long run of frames near budget.
 * level and emaMs are volatile, while the run counters are plain fields changed only by
 * sampleNanos and reset.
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
     * Starts well above the 45-frame cooldown so the first spike burst is not held back.
     */
    private int framesSinceRapidEscalation = 1_000;
    private long samples;

    public FramePressureController(NitwitConfig config) {
        // Config values below 30 overload frames or 240 recovery frames are raised to these
        // floors, whatever the config holds.
        this.overloadFramesRequired = Math.max(30, config.overloadFrames);
        this.recoveryFramesRequired = Math.max(240, config.recoveryFrames);
    }

    public void sampleNanos(long frameTimeNanos, double frameBudgetMs) {
        // Samples that are non-positive or longer than five seconds, or that come with a
        // non-finite budget or one outside 8 to 250 ms, are dropped without touching any state,
        // including the sample count.
        if (frameTimeNanos <= 0L || frameTimeNanos > 5_000_000_000L || !Double.isFinite(frameBudgetMs) || frameBudgetMs < 8.0D || frameBudgetMs > 250.0D) {
            return;
        }

        double frameMs = frameTimeNanos / 1_000_000.0D;
        // New frames get weight 0.08 and the first sample seeds the average, e.g. 20 ms then 30 ms
        // gives 20*0.92 + 30*0.08 = 20.8 ms.
        emaMs = Double.isNaN(emaMs) ? frameMs : emaMs * 0.92D + frameMs * 0.08D;
        samples++;
        // With a 16.667 ms budget, frames of at least 200 ms add 3 and frames of at least 80 ms
        // add 2 to a score capped at 6, while any other frame takes 1 off, so two 200 ms frames in
        // a row from 0 reach 6.
        if (frameMs >= Math.max(200.0D, frameBudgetMs * 7.0D)) {
            severeSpikeScore = Math.min(6, severeSpikeScore + 3);
        } else if (frameMs >= Math.max(80.0D, frameBudgetMs * 3.0D)) {
            severeSpikeScore = Math.min(6, severeSpikeScore + 2);
        } else {
            severeSpikeScore = Math.max(0, severeSpikeScore - 1);
        }
        framesSinceRapidEscalation++;

        // A short burst of severe outliers escalates immediately, without waiting for the average
        // to catch up; the cooldown limits this to one step at a time.
        if (severeSpikeScore >= 6 && framesSinceRapidEscalation >= 45 && level < 3) {
            // Raises the level by exactly one and never past 3, then clears every counter so the
            // averaged path starts a fresh run from the new level.
            level = Math.min(3, Math.max(1, level + 1));
            overloadedFrames = 0;
            recoveredFrames = 0;
            severeSpikeScore = 0;
            framesSinceRapidEscalation = 0;
            return;
        }

        // Pressure tier from the average as a multiple of the budget; at 16.667 ms the cutoffs are
        // about 21.7, 29.2 and 37.5 ms.
        int pressure = emaMs >= frameBudgetMs * 2.25D ? 3
                : emaMs >= frameBudgetMs * 1.75D ? 2
                : emaMs >= frameBudgetMs * 1.30D ? 1
                : 0;

        if (pressure > level) {
            overloadedFrames++;
            recoveredFrames = 0;
            int escalationRequired = pressure >= 3 ? Math.max(6, overloadFramesRequired / 1) : overloadFramesRequired;
            if (overloadedFrames >= escalationRequired) {
                // Escalation can skip steps straight to the measured pressure, e.g. level 0 under
                // pressure 3 goes to 3, not 1.
                level = Math.min(3, Math.max(level + 1, pressure));
                overloadedFrames = 0;
            }
        } else if (emaMs <= frameBudgetMs * 1.08D) {
            // At or below 1.08 times the budget a frame counts as recovered, and each full run of
            // recoveryFramesRequired such frames lowers the level by one, so with 240 frames it
            // takes at least 720 good frames to fall from 3 to 0.
            overloadedFrames = 0;
            recoveredFrames++;
            if (recoveredFrames >= recoveryFramesRequired && level > 0) {
                level--;
                recoveredFrames = 0;
            }
        } else {
            // Between the recovery line and the next tier up, the overload run decays by one frame
            // rather than resetting, and the recovery run restarts.
            overloadedFrames = Math.max(0, overloadedFrames - 1);
            recoveredFrames = 0;
        }
    }

    public int level() { return level; }

    public double averageFrameMs() { return emaMs; }

    public long samples() { return samples; }

    /**
     * Restores the constructed state, including the large cooldown counter.
     */
    public void reset() {
        level = 0;
        emaMs = Double.NaN;
        overloadedFrames = 0;
        recoveredFrames = 0;
        severeSpikeScore = 0;
        framesSinceRapidEscalation = 1_000;
        samples = 0L;
    }
}
