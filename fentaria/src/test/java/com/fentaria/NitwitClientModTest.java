/*
 * Drives NitwitClientMod end to end through the shared client tick and HUD events. One 300 ms
 * frame must push render distance down to 2, and a long run of fast frames must bring it back to
 * the default 12.
 */
package com.fentaria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1937;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NitwitClientModTest {
    @TempDir
    Path gameDir;

    @Test
    void slowFramesLowerRenderDistanceAndCalmFramesRestoreIt() throws InterruptedException {
        System.setProperty("standin.gameDir", gameDir.toString());
        new NitwitClientMod().onInitializeClient();
        Minecraft client = new Minecraft();
        client.level = new class_1937();
        // The first tick enters the world; each option gets its turn every fourth tick.
        tick(client, 4);
        // The two HUD renders on either side of the sleep form one frame of about 300 ms.
        frame();
        Thread.sleep(300);
        frame();
        tick(client, 4);
        // 2 is the same value the controller tests reach at pressure level 3.
        assertEquals(2, client.options.renderDistance.get());

        // Back-to-back HUD renders give frames far under the budget, and 1500 of them are enough
        // calm frames to step down through every level.
        for (int i = 0; i < 1500; i++) {
            frame();
        }
        tick(client, 4);
        assertEquals(12, client.options.renderDistance.get());
    }

    static void tick(Minecraft client, int count) {
        for (int i = 0; i < count; i++) {
            ClientTickEvents.START_CLIENT_TICK.listeners().forEach(listener -> listener.onStartTick(client));
            ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
        }
    }

    static void frame() {
        HudRenderCallback.EVENT.listeners().forEach(HudRenderCallback::onHudRender);
    }
}
