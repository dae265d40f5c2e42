// Stand-in for Fabric API's HudRenderCallback: Fabric API cannot be had here.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/** Fired once for every rendered frame. */
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>();

    void onHudRender();
}
