// Stand-in for Fabric API's ServerTickEvents: Fabric API cannot be had here.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;

/** Fired by the server thread before and after each server tick, with the server. */
public final class ServerTickEvents {
    public static final Event<StartTick> START_SERVER_TICK = new Event<>();
    public static final Event<EndTick> END_SERVER_TICK = new Event<>();

    private ServerTickEvents() {
    }

    public interface StartTick {
        void onStartTick(Object server);
    }

    public interface EndTick {
        void onEndTick(Object server);
    }
}
