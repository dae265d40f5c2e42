/*
 * Keeps one monitor per side. The server monitor owns a ServerTickPressureController and exposes
 * its level and rolling average, while the client monitor reports level 0 and NaN. Tick timing
 * calls record nothing, and announce only logs.
 */
package com.fentaria.core;

import java.util.logging.Logger;

public final class TickMonitor {
    private static final Logger LOG = Logger.getLogger("Nitwit");
    /**
     * Building SERVER calls NitwitConfig.get(), so the first use of this class loads, and may
     * rewrite, the config file.
     */
    public static final TickMonitor SERVER = new TickMonitor("server");
    public static final TickMonitor CLIENT = new TickMonitor("client");

    private final String side;
    private final ServerTickPressureController serverPressure;
    private long tickStartNanos;
    private long windowTotalNanos;
    private long windowMaxNanos;
    private int windowTicks;
    private long tickNumber;
    private long lastReportNanos;

    private TickMonitor(String side) {
        this.side = side;
        this.serverPressure = "server".equals(side) ? new ServerTickPressureController(NitwitConfig.get().slowServerTickMs) : null;
    }

    public int pressureLevel() { return serverPressure == null ? 0 : serverPressure.level(); }
    public double averageTickMs() { return serverPressure == null ? Double.NaN : serverPressure.averageTickMs(); }
    /**
     * Test hooks that feed samples or clear state; both do nothing on the client monitor.
     */
    void sampleTickForTest(long nanos) { if (serverPressure != null) serverPressure.sample(nanos); }
    void resetPressureForTest() { if (serverPressure != null) serverPressure.reset(); }

    public void start() {
        // Intentionally does nothing.
    }

    public void end(Object token, boolean trackAsFrame) {
        // Intentionally does nothing.
    }

    public void announce(String subsystem) {
        LOG.info("Nitwit diagnostics active on " + subsystem
            + ". No AI, animation, tick-rate, rendering, or entity-count changes are enabled.");
    }
}
