/*
 * Measures how long each tick takes on one side, server or client, from the most recent start() to
 * the following end(). Only the server instance owns a ServerTickPressureController, which
 * receives every accepted tick duration and backs pressureLevel() and averageTickMs(). end() also
 * gathers durations into a window that closes every 200 accepted ticks. If the window was slow and
 * at least 30 seconds have passed since the last warning, it logs the average and worst tick with
 * heap and CPU summaries, then clears the window.
 */
package com.fentaria.core;

import java.util.logging.Logger;

public final class TickMonitor {
    private static final Logger LOG = Logger.getLogger("Nitwit");
    public static final TickMonitor SERVER = new TickMonitor("server");
    public static final TickMonitor CLIENT = new TickMonitor("client");
    private final String side;
    /**
     * Null for the client instance, in which case the pressure accessors return 0 and NaN.
     */
    private final ServerTickPressureController serverPressure;

    private long tickStartNanos;
    private long windowTotalNanos;
    private long windowMaxNanos;
    private int windowTicks;
    private long tickNumber;
    private long lastReportNanos;

    private TickMonitor(String side) {
        this.side = side;
        // The threshold comes from NitwitConfig, so initialising SERVER also triggers the config
        // load.
        this.serverPressure = "server".equals(side)
                ? new ServerTickPressureController(NitwitConfig.get().slowServerTickMs)
                : null;
    }

    public int pressureLevel() { return serverPressure == null ? 0 : serverPressure.level(); }
    public double averageTickMs() { return serverPressure == null ? Double.NaN : serverPressure.averageTickMs(); }
    /** Test/utility bridge for deterministic server-tick sampling. */
    void sampleTickForTest(long durationNanos) { if (serverPressure != null) serverPressure.sample(durationNanos); }
    void resetPressureForTest() { if (serverPressure != null) serverPressure.reset(); }

    public void announce(String where) {
        LOG.info("Nitwit diagnostics active on " + where + ". No AI, animation, tick-rate, rendering, or entity-count changes are enabled.");
    }

    public void start() { tickStartNanos = System.nanoTime(); }

    public void end(Object ignored, boolean clientThread) {
        long end = System.nanoTime();
        // Zero means there was no start() since the last end(), so an unpaired end() is ignored.
        if (tickStartNanos == 0L) {
            return;
        }

        long duration = end - tickStartNanos;
        tickStartNanos = 0L;
        // Durations that are not positive or that exceed 10 seconds are discarded and never
        // sampled.
        if (duration <= 0L || duration > 10_000_000_000L) {
            return;
        }

        if (serverPressure != null) serverPressure.sample(duration);
        windowTotalNanos += duration;
        windowTicks++;
        if (duration > windowMaxNanos) {
            windowMaxNanos = duration;
        }
        tickNumber++;

        // The window closes on every 200th accepted tick, for example ticks 200, 400 and 600.
        if (tickNumber % 200 != 0) {
            return;
        }

        long averageNanos = windowTicks == 0 ? 0L : windowTotalNanos / windowTicks;
        // A window counts as slow if the average tick is at least 20 ms or any single tick is at
        // least 100 ms.
        boolean slow = averageNanos >= 20_000_000L || windowMaxNanos >= 100_000_000L;
        boolean enoughTimeElapsed = end - lastReportNanos >= 30_000_000_000L;
        if (slow && enoughTimeElapsed) {
            String label = clientThread
                    ? "client main-thread tick time"
                    : "server tick time";
            String guidance = clientThread
                    ? "This is not a GPU/frame-time measurement."
                    : "Ticks above 50 ms can reduce TPS.";
            LOG.warning(String.format(
                    "Nitwit sample (%s): average tick %.2f ms, worst tick %.2f ms over %d ticks. " + guidance
                            + " Server-pressure level=" + pressureLevel() + "; Runtime=%s; CPU=%s",
                    label,
                    averageNanos / 1_000_000.0,
                    windowMaxNanos / 1_000_000.0,
                    windowTicks,
                    RuntimeTelemetry.heapSummary(),
                    RuntimeTelemetry.processCpuSummary()));
            lastReportNanos = end;
        }
        // The window resets after every check, whether or not a warning was logged, so a slow
        // window held back by the 30-second gap is dropped.
        windowTotalNanos = 0L;
        windowMaxNanos = 0L;
        windowTicks = 0;
    }
}
