/*
 * Sets up server tick timing the same way: announces the monitor, then wraps each server tick in
 * TickMonitor.SERVER start and end, passing the server and false.
 */
package com.fentaria;

import com.fentaria.core.TickMonitor;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

public final class NitwitMod implements ModInitializer {
    @Override
    public void onInitialize() {
        TickMonitor.SERVER.announce("server");
        ServerTickEvents.START_SERVER_TICK.register(server -> TickMonitor.SERVER.start());
        ServerTickEvents.END_SERVER_TICK.register(server -> TickMonitor.SERVER.end(server, false));
    }
}
