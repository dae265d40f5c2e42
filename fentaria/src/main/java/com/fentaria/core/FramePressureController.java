package com.fentaria.core;

/**
 * Pure, allocation-free render-frame pressure state. It is intentionally independent of Minecraft:
 * callers sample real frame durations relative to a budget, and the controller produces stable levels.
 *
 * The EMA keeps transient spikes from dominating, while severe samples can activate more drastic
 * reductions immediately. Level drops are hysteretic and deliberately slow: after a reduction, the
 * configured recovery window must elapse continuously before quality may step upward.
 */
public final class FramePressureController {
    private final int overloadFramesRequired;
    private final int recoveryFramesRequired;
    /**
     * Level and EMA are volatile for readers on other threads. The counters are touched only by
     * the sampling caller.
     */
    private volatile int level;
    private volatile double emaMs = Double.NaN;
    private int overloadedFrames;
    private int recoveredFrames;
    private long samples;

    public FramePressureController(NitwitConfig config) {
        // With no config, 18 overload frames and 600 recovery frames are used.
        int overload = config == null ? 18 : config.overloadFrames;
        // Both thresholds are clamped so a low or malformed config value cannot
        // shorten the recovery window below 360 frames.
        int recovery = config == null ? 600 : Math.max(config.recoveryFrames, 360);
        this.overloadFramesRequired = clamp(overload, 8, 60);
        this.recoveryFramesRequired = clamp(recovery, 360, 1200);
    }

    public void sampleNanos(long elapsedNanos, double budgetMs) {
        // Rejected samples change nothing, including the sample count.
        if (elapsedNanos <= 0L || elapsedNanos > 15_000_000_000L || !Double.isFinite(budgetMs)
            || budgetMs < 8.0D || budgetMs > 250.0D) return;
        double frameMs = elapsedNanos / 1_000_000.0D;
        if (!Double.isFinite(frameMs) || frameMs <= 0.0D) return;
        samples++;
        // Each new frame has a weight of 0.22. For example, an EMA of 20 ms and a 40 ms frame give
        // 15.6 + 8.8 = 24.4 ms.
        emaMs = Double.isNaN(emaMs) ? frameMs : emaMs * 0.78D + frameMs * 0.22D;

        // A decisive hitch needs stable, bounded immediate action; the
        // exponential average can dilute a single 250+ ms catastrophe.
        if (frameMs >= Math.max(250.0D, budgetMs * 12.0D)) {
            level = 3;
            overloadedFrames = 0;
            recoveredFrames = 0;
            return;
        }

        // At a 16.667 ms budget, levels 1, 2 and 3 start at EMAs of about 20, 26.7 and 35.8 ms.
        double ratio = emaMs / budgetMs;
        int target = ratio >= 2.15D ? 3 : ratio >= 1.60D ? 2 : ratio >= 1.20D ? 1 : 0;
        // Large single frames raise the target regardless of the average.
        if (frameMs >= Math.max(100.0D, budgetMs * 5.0D)) target = Math.max(target, 3);
        else if (frameMs >= Math.max(65.0D, budgetMs * 3.0D)) target = Math.max(target, 2);
        else if (frameMs >= Math.max(35.0D, budgetMs * 2.0D)) target = Math.max(target, 1);
        if (target > level) {
            // Severe frames count double toward the overload threshold.
            int increment = frameMs >= budgetMs * 4.0D || target >= 3 ? 2 : 1;
            // The cap of 120 bounds how long the count can take to drain through the decrements on
            // calm frames.
            overloadedFrames = Math.min(120, overloadedFrames + increment);
            recoveredFrames = 0;
            // Target 3 needs 4 counts, which is two severe frames. A level-1 target caps the
            // configured count at 20, so larger configured values have no effect here.
            int required = target >= 3 ? 4 : target == 2 ? 8 : Math.min(overloadFramesRequired, 20);
            if (overloadedFrames >= required) {
                // Step up at least one level, or straight to the target if it is higher.
                level = Math.min(3, Math.max(level + 1, target));
                overloadedFrames = 0;
            }
        } else {
            // Calm frames earn recovery slowly: one level per full recovery window.
            overloadedFrames = Math.max(0, overloadedFrames - 1);
            // Calm means the EMA is within 8% of the budget and this frame is within 20%.
            boolean calm = ratio <= 1.08D && frameMs <= budgetMs * 1.20D;
            if (target < level && calm) {
                // At 600 frames this is about 10 seconds at 60 FPS per level.
                recoveredFrames = Math.min(recoveryFramesRequired, recoveredFrames + 1);
                if (recoveredFrames >= recoveryFramesRequired && level > 0) {
                    level--;
                    recoveredFrames = 0;
                }
            } else {
                recoveredFrames = 0;
            }
        }
    }

    public int level() { return level; }
    public double averageFrameMs() { return emaMs; }

    /** Number of accepted samples since the last reset. */
    public long samples() { return samples; }

    public void reset() {
        level = 0;
        emaMs = Double.NaN;
        overloadedFrames = 0;
        recoveredFrames = 0;
        samples = 0L;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
