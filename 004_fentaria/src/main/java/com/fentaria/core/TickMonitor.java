/*
 * Times server ticks between start and end calls and feeds each duration to a
 * ServerTickPressureController whose level and average it exposes. SERVER and CLIENT are shared
 * instances; CLIENT has no controller, so its timing calls do nothing and its getters return 0 or
 * NaN. Creating SERVER calls NitwitConfig.get(), so the config is loaded when this class
 * initializes.
 */
package com.fentaria.core;

import java.util.logging.Logger;

/** Tick timing monitor for one logical side. */
public final class TickMonitor {
    private static final Logger LOG = Logger.getLogger("Nitwit");
    public static final TickMonitor SERVER = new TickMonitor("server");
    public static final TickMonitor CLIENT = new TickMonitor("client");

    private final String side;
    private final ServerTickPressureController serverPressure;
    /**
     * Zero means no tick is open; end clears it so a second end without a new start is ignored.
     */
    private volatile long tickStartNanos;

    private TickMonitor(String side) {
        this.side = side;
        // Only the server side gets a tick pressure controller.
        this.serverPressure = "server".equals(side) ? new ServerTickPressureController(NitwitConfig.get().slowServerTickMs) : null;
    }

    public int pressureLevel() {
        return serverPressure == null ? 0 : serverPressure.level();
    }

    public double averageTickMs() {
        return serverPressure == null ? Double.NaN : serverPressure.averageTickMs();
    }

    /** Test hook: feeds one tick duration directly. */
    void sampleTickForTest(long elapsedNanos) {
        if (serverPressure != null) serverPressure.sample(elapsedNanos);
    }

    void resetPressureForTest() {
        if (serverPressure != null) serverPressure.reset();
    }

    public void announce(String message) {
        LOG.info(message);
    }

    public void start() {
        if (serverPressure != null) tickStartNanos = System.nanoTime();
    }

    public void end(Object ignored, boolean overloaded) {
        // Ticks flagged as overloaded are skipped without being sampled.
        if (serverPressure == null || overloaded) return;
        long start = tickStartNanos;
        tickStartNanos = 0L;
        if (start <= 0L) return;
        long elapsed = System.nanoTime() - start;
        // Only positive durations up to five seconds are sampled, e.g. a 60 ms tick is passed on
        // as 60,000,000 ns.
        if (elapsed > 0L && elapsed <= 5_000_000_000L) serverPressure.sample(elapsed);
    }
}
