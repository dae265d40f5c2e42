/*
 * Fabric mod entry point that, on initialization, passes the start and end server tick events of
 * ServerTickEvents, named by class and field, to FabricEventBridge.
 */
package com.fentaria;

import net.fabricmc.api.ModInitializer;

public final class NitwitMod implements ModInitializer {
	@Override
	public void onInitialize() {
		FabricEventBridge.registerTickEvent(
				"net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents",
				"START_SERVER_TICK",
				false,
				true
		);
		FabricEventBridge.registerTickEvent(
				"net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents",
				"END_SERVER_TICK",
				false,
				false
		);
	}
}
