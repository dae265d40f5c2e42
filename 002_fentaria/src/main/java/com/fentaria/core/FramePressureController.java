/*
 * Turns a stream of frame durations into a render radius that shrinks under sustained slowness and
 * grows back after sustained recovery. sampleNanos folds each frame into an exponential moving
 * average, then counts frames at or above the overload threshold or at or below the recovery
 * threshold. The radius moves one step only after the required number of such frames, and the gap
 * between the two thresholds keeps it from oscillating. radius and emaMs are volatile so other
 * threads can read them, while the counters are plain fields changed only by sampleNanos.
 */
package com.fentaria.core;

/**
 * Hysteresis controller for render-only entity culling.
 * A single slow frame never changes the render radius.
 */
public final class FramePressureController {
    private final int maxRadius;
    private final int minRadius;
    private final int step;
    private final int overloadFramesRequired;
    private final int recoveryFramesRequired;
    private final double overloadMs;
    private final double recoveryMs;

    private volatile int radius;
    private int overloadedFrames;
    private int recoveredFrames;
    private volatile double emaMs = Double.NaN;
    private long samples;
    private long radiusReductions;
    private long radiusRestorations;

    public FramePressureController(NitwitConfig config) {
        this.maxRadius = config.maxRenderDistance;
        // Keeps the range from being inverted, so the clamps in sampleNanos can always settle
        // between min and max.
        this.minRadius = Math.min(config.minRenderDistance, this.maxRadius);
        this.step = config.distanceStep;
        this.overloadFramesRequired = config.overloadFrames;
        this.recoveryFramesRequired = config.recoveryFrames;
        this.overloadMs = config.overloadFrameMs;
        this.recoveryMs = config.recoveryFrameMs;
        this.radius = this.maxRadius;
    }

    public void sampleNanos(long frameNanos) {
        // Drops non-positive samples and samples over 5 s, such as stalls, so that one outlier
        // can't drag the average far.
        if (frameNanos <= 0 || frameNanos > 5_000_000_000L) return;
        double ms = frameNanos / 1_000_000.0;
        // The first sample seeds the average, and later frames weigh 10%: an average of 30 ms and
        // a 50 ms frame give 30*0.9+50*0.1 = 32 ms.
        emaMs = Double.isNaN(emaMs) ? ms : (emaMs * 0.9 + ms * 0.1);
        samples++;

        if (emaMs >= overloadMs) {
            overloadedFrames++;
            recoveredFrames = 0;
            // With defaults (40 ms, 12 frames, step 8), twelve averaged samples at or above 40 ms
            // take the radius from 128 to 120, and the counter restarts for the next step.
            if (overloadedFrames >= overloadFramesRequired && radius > minRadius) {
                radius = Math.max(minRadius, radius - step);
                overloadedFrames = 0;
                radiusReductions++;
            }
        } else if (emaMs <= recoveryMs) {
            recoveredFrames++;
            overloadedFrames = 0;
            // With defaults, 120 samples at or below 28 ms are needed to add 8 back, so recovery
            // is ten times slower than reduction.
            if (recoveredFrames >= recoveryFramesRequired && radius < maxRadius) {
                radius = Math.min(maxRadius, radius + step);
                recoveredFrames = 0;
                radiusRestorations++;
            }
        } else {
            // Between the thresholds, both counters decay by one instead of resetting, so a short
            // neutral stretch slows progress toward a change without erasing it.
            overloadedFrames = Math.max(0, overloadedFrames - 1);
            recoveredFrames = Math.max(0, recoveredFrames - 1);
        }
    }

    public int radius() { return radius; }
    public double averageFrameMs() { return emaMs; }
    public boolean isUnderPressure() { return radius < maxRadius; }
    public long samples() { return samples; }
    public long radiusReductions() { return radiusReductions; }
    public long radiusRestorations() { return radiusRestorations; }
    public int maxRadius() { return maxRadius; }
    public int minRadius() { return minRadius; }
}
