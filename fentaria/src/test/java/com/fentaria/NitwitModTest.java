/*
 * Starts NitwitMod the way the common entrypoint does and checks two effects. The config file is
 * written under the game folder with schema 6 and a minimum render distance of 4. The server tick
 * listeners it registers feed TickMonitor.SERVER.
 */
package com.fentaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentaria.core.TickMonitor;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NitwitModTest {
    @TempDir
    Path gameDir;

    @Test
    void startWritesTheConfigAndTimesServerTicks() throws Exception {
        System.setProperty("standin.gameDir", gameDir.toString());
        new NitwitMod().onInitialize();

        Properties written = new Properties();
        try (Reader reader = Files.newBufferedReader(gameDir.resolve("config/nitwit.properties"))) {
            written.load(reader);
        }
        assertEquals("6", written.getProperty("config_schema"));
        assertEquals("4", written.getProperty("min_render_distance"));

        // NaN means TickMonitor.SERVER holds no sample yet, so this check relies on no earlier
        // test in the same JVM having fed it.
        assertTrue(Double.isNaN(TickMonitor.SERVER.averageTickMs()));
        Object server = new Object();
        ServerTickEvents.START_SERVER_TICK.listeners().forEach(listener -> listener.onStartTick(server));
        // A start followed by an end about 5 ms later forms one timed tick, so the average becomes
        // a number.
        Thread.sleep(5);
        ServerTickEvents.END_SERVER_TICK.listeners().forEach(listener -> listener.onEndTick(server));
        assertFalse(Double.isNaN(TickMonitor.SERVER.averageTickMs()));
    }
}
