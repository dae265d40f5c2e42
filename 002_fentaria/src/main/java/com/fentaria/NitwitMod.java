/*
 * Server-side entry point. It loads the shared config and logs an announcement, then hooks the
 * server tick start and end events so that TickMonitor.SERVER can time each server tick. Hook
 * failures are caught and logged inside the bridge, so initialization carries on whether or not
 * either hook was registered.
 */
package com.fentaria;

import com.fentaria.core.NitwitConfig;
import com.fentaria.core.TickMonitor;

import java.util.logging.Logger;

import net.fabricmc.api.ModInitializer;

public final class NitwitMod implements ModInitializer {
    private static final Logger LOG = Logger.getLogger("Nitwit");

    @Override
    public void onInitialize() {
        // Loading here creates the properties file with defaults if it is absent, before the
        // config path is resolved for the log line below.
        NitwitConfig config = NitwitConfig.get();
        TickMonitor.SERVER.announce("server / integrated server");
        // The start hook only stamps the time and the end hook measures from it, so both must
        // register for any tick to be counted.
        FabricEventBridge.registerTickEvent(
                "net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents",
                "START_SERVER_TICK",
                false,
                true);
        FabricEventBridge.registerTickEvent(
                "net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents",
                "END_SERVER_TICK",
                false,
                false);
        String configDescription;
        try {
            configDescription = NitwitConfig.configPath().toString();
        } catch (Throwable t) {
            configDescription = "unavailable (safe defaults remain active)";
            LOG.warning("Could not resolve the Nitwit config path; continuing with loaded defaults: "
                    + t.getClass().getSimpleName());
        }
        LOG.info("Nitwit multi-version diagnostics initialized. No AI or server tick throttling is enabled. Config: "
                + configDescription);
        if (!config.diagnostics) {
            LOG.info("Nitwit diagnostics are disabled in config.");
        }
    }
}
