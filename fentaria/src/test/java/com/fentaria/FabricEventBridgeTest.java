/*
 * Checks that FabricEventBridge.registerTickEvent, given an event class name and a field name,
 * reports a class or field it cannot find as a Nitwit warning instead of throwing. It also checks
 * that the listener it registers answers toString, hashCode and equals by itself, without timing a
 * server tick. Both tests use the shared static ServerTickEvents, and listeners().get(0) picks the
 * first listener registered on each event.
 */
package com.fentaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentaria.core.TickMonitor;

import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FabricEventBridgeTest {
    private static final String SERVER_EVENTS = "net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents";

    @BeforeAll
    static void useTemporaryGameFolder(@TempDir Path gameDir) {
        // FabricLoader.getConfigDir reads this property, so any config lookup during these tests
        // resolves under the temporary folder.
        System.setProperty("standin.gameDir", gameDir.toString());
    }

    @Test
    void missingEventClassOrFieldLogsAWarningAndDoesNotThrow() {
        try (LoggedWarnings warnings = new LoggedWarnings()) {
            FabricEventBridge.registerTickEvent("net.fabricmc.missing.TickEvents", "START_SERVER_TICK", false, true);
            FabricEventBridge.registerTickEvent(SERVER_EVENTS, "MISSING_TICK", false, true);
            // There is one warning per failed lookup: first the unknown class, then the unknown
            // field on a real class, each named as class.field.
            assertEquals(2, warnings.messages.size());
            assertTrue(warnings.messages.get(0).contains("net.fabricmc.missing.TickEvents.START_SERVER_TICK"));
            assertTrue(warnings.messages.get(1).contains(SERVER_EVENTS + ".MISSING_TICK"));
        }
    }

    @Test
    void proxyAnswersObjectMethodsWithoutTimingATick() throws InterruptedException {
        FabricEventBridge.registerTickEvent(SERVER_EVENTS, "START_SERVER_TICK", false, true);
        FabricEventBridge.registerTickEvent(SERVER_EVENTS, "END_SERVER_TICK", false, false);
        ServerTickEvents.StartTick start = ServerTickEvents.START_SERVER_TICK.listeners().get(0);
        ServerTickEvents.EndTick end = ServerTickEvents.END_SERVER_TICK.listeners().get(0);

        assertEquals("Nitwit lifecycle callback START_SERVER_TICK", start.toString());
        // The sleep puts time between toString on one listener and hashCode on the other, so a
        // tick timed by those calls would leave a sample of a few milliseconds; the NaN average
        // shows none was taken.
        Thread.sleep(2);
        assertEquals(System.identityHashCode(end), end.hashCode());
        assertTrue(end.equals(end));
        assertFalse(end.equals(start));
        assertTrue(Double.isNaN(TickMonitor.SERVER.averageTickMs()));
    }
}
