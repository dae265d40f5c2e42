package com.fentaria;

import com.fentaria.core.AdaptivePerformanceController;
import com.fentaria.core.NitwitConfig;
import com.fentaria.core.TickMonitor;

import java.util.logging.Logger;

import net.fabricmc.api.ClientModInitializer;

/**
 * Client-side entry point. It loads the config, announces client diagnostics, and hooks the client
 * tick start and end events to TickMonitor.CLIENT. It then initializes
 * AdaptivePerformanceController, whose tick method the end hook also calls.
 */
public final class NitwitClientMod implements ClientModInitializer {
    private static final Logger LOG = Logger.getLogger("Nitwit");

    @Override
    public void onInitializeClient() {
        // The result is discarded; the call ensures that the config and its defaults file exist
        // before any hook runs.
        NitwitConfig.get();
        TickMonitor.CLIENT.announce("client main thread");
        FabricEventBridge.registerTickEvent(
                "net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents",
                "START_CLIENT_TICK",
                true,
                true);
        FabricEventBridge.registerTickEvent(
                "net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents",
                "END_CLIENT_TICK",
                true,
                false);
        AdaptivePerformanceController.initialize();
        LOG.info("Nitwit cross-version diagnostic and adaptive render hooks initialized.");
    }
}
