/*
 * Checks the slow-window report of TickMonitor.SERVER. start and end bracket each tick, and a
 * 200-tick window holding one slow tick logs a Nitwit warning. The warning carries the average,
 * the server-pressure level, memory, collection and CPU figures. A second such window right after
 * logs nothing, which matches the once-in-30-seconds limit.
 */
package com.fentaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentaria.LoggedWarnings;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TickMonitorTest {
    @Test
    void slowWindowsWarnAtMostOnceIn30Seconds(@TempDir Path gameDir) throws InterruptedException {
        System.setProperty("standin.gameDir", gameDir.toString());
        TickMonitor monitor = TickMonitor.SERVER;
        // An end with no start before it must not produce a sample.
        monitor.end(null, false);
        assertTrue(Double.isNaN(monitor.averageTickMs()), "an end without a start is ignored");

        try (LoggedWarnings warnings = new LoggedWarnings()) {
            runWindowWithOneSlowTick(monitor);
            assertEquals(1, warnings.messages.size());
            String message = warnings.messages.get(0);
            assertTrue(message.startsWith("Nitwit sample (server tick time): average tick "), message);
            assertTrue(message.contains(" over 200 ticks. "), message);
            assertTrue(message.contains("Server-pressure level=0; Runtime="), message);
            assertTrue(message.contains(" MiB used ("), message);
            assertTrue(message.contains(" collections/"), message);
            assertTrue(message.contains("; CPU="), message);
            // Every runtime figure was available here, so none reads unavailable.
            assertFalse(message.contains("unavailable"), message);

            runWindowWithOneSlowTick(monitor);
            assertEquals(1, warnings.messages.size());
        }
    }

    private static void runWindowWithOneSlowTick(TickMonitor monitor) throws InterruptedException {
        for (int tick = 0; tick < 200; tick++) {
            monitor.start();
            // The one 101 ms tick is what turns this window into a reported one; the other 199
            // ticks take almost no time.
            if (tick == 100) Thread.sleep(101);
            monitor.end(null, false);
        }
    }
}
