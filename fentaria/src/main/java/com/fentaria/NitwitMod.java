/*
 * Serves as the Fabric mod entry point. It loads the config, names the server tick monitor and
 * registers start and end server tick hooks through FabricEventBridge, then logs where the config
 * lives.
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
        NitwitConfig config = NitwitConfig.get();
        TickMonitor.SERVER.announce("server / integrated server");
        // The hooks are looked up by class and field name strings. The start-of-tick hook is
        // registered before the end-of-tick one.
        FabricEventBridge.registerTickEvent("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents", "START_SERVER_TICK", false, true);
        FabricEventBridge.registerTickEvent("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents", "END_SERVER_TICK", false, false);
        String configPath;
        // Failing to resolve the path does not stop startup; the log just reports it as
        // unavailable.
        try { configPath = NitwitConfig.configPath().toString(); }
        catch (Throwable pathFailure) {
            configPath = "unavailable (safe defaults remain active)";
            LOG.warning("Could not resolve the Nitwit config path; continuing with loaded defaults: " + pathFailure.getClass().getSimpleName());
        }
        LOG.info("Nitwit performance manager initialized. No AI, entity tick, server tick-rate, or network throttling is enabled. Config: " + configPath);
        if (!config.diagnostics) LOG.info("Nitwit diagnostics are disabled in config.");
    }
}
