/*
 * Checks that AdaptivePerformanceController.initialize registers exactly one HUD frame sampler
 * however often it is called. Only onHudRender calls mark frame boundaries for the private
 * latestEmaMs field, not toString, hashCode or equals.
 */
package com.fentaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldRenderFrameSamplerTest {
    @Test
    void registersOnceAndSamplesHudFramesButNotObjectMethodCalls(@TempDir Path gameDir) throws Exception {
        System.setProperty("standin.gameDir", gameDir.toString());
        AdaptivePerformanceController.initialize();
        // A second initialize must not add a second listener.
        AdaptivePerformanceController.initialize();
        assertEquals(1, HudRenderCallback.EVENT.listeners().size());

        HudRenderCallback sampler = HudRenderCallback.EVENT.listeners().get(0);
        Field smoothedFrameMs = AdaptivePerformanceController.class.getDeclaredField("latestEmaMs");
        smoothedFrameMs.setAccessible(true);
        sampler.onHudRender();
        Thread.sleep(50);
        assertEquals("NitwitFrameSampler", sampler.toString());
        assertEquals(System.identityHashCode(sampler), sampler.hashCode());
        assertTrue(sampler.equals(sampler));
        sampler.onHudRender();
        // The 50 ms between the two HUD renders must show up as a frame of at least 50 ms; if an
        // object method call had started a new frame, the frame would be shorter.
        assertTrue(smoothedFrameMs.getDouble(null) >= 50.0D, "only the two HUD renders make a frame");
    }
}
