/*
 * Registers client tick timing: logs a startup notice, then brackets every client tick with
 * TickMonitor.CLIENT start and end calls, passing the client and true to pick client-side counting
 * and wording.
 */
package com.fentaria;

import com.fentaria.core.TickMonitor;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public final class NitwitClientMod implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        TickMonitor.CLIENT.announce("client main thread");
        ClientTickEvents.START_CLIENT_TICK.register(client -> TickMonitor.CLIENT.start());
        ClientTickEvents.END_CLIENT_TICK.register(client -> TickMonitor.CLIENT.end(client, true));
    }
}
