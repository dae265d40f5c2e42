/*
 * Exercises AdaptivePerformanceController through its static entry points. sampleFrame feeds frame
 * times against a 16.667 ms budget, and onClientTick applies the resulting pressure to the client
 * options. TickMonitor.SERVER supplies server pressure. Each test starts inside a world with
 * server pressure reset and ends by leaving it, and leaving restores the baseline options. Options
 * move only on ticks, so each check follows a batch of four ticks.
 */
package com.fentaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Path;

import net.minecraft.class_1937;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Minecraft.ParticleStatus;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdaptivePerformanceControllerTest {
    /**
     * Nanoseconds per millisecond; sampleFrame takes the frame duration in nanoseconds.
     */
    private static final long MS = 1_000_000L;

    private final Minecraft client = new Minecraft();
    private final Minecraft.Options options = client.options;

    @BeforeAll
    static void useTemporaryGameFolder(@TempDir Path gameDir) {
        System.setProperty("standin.gameDir", gameDir.toString());
    }

    @BeforeEach
    void enterWorld() {
        // TickMonitor.SERVER is shared static state, so pressure left by an earlier test would
        // otherwise leak into this one.
        TickMonitor.SERVER.resetPressureForTest();
        client.level = new class_1937();
        // One tick with a level set enters the world before any frame is sampled.
        tick(1);
    }

    @AfterEach
    void leaveWorld() {
        client.level = null;
        // Leaving the world restores the options captured on entry, so the next test starts from
        // the defaults.
        tick(1);
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) AdaptivePerformanceController.onClientTick(client);
    }

    private static void frames(int count, long frameMs) {
        for (int i = 0; i < count; i++) AdaptivePerformanceController.sampleFrame(frameMs * MS, 16.667D);
    }

    private void assertOptions(int renderDistance, double entityDistance, ParticleStatus particles, int simulationDistance) {
        assertEquals(renderDistance, options.renderDistance.get());
        assertEquals(entityDistance, options.entityDistanceScaling.get(), 1e-9);
        assertEquals(particles, options.particles.get());
        assertEquals(simulationDistance, options.simulationDistance.get());
    }

    @Test
    void framePressureLowersRenderDistanceEntityDistanceAndParticlesByLevel() {
        // 18 frames at 22 ms, about 1.32 times the budget, reach level 1. Render distance goes
        // from 12 to 6 and entity scaling from 1.0 to 0.7, while particles stay ALL.
        frames(18, 22);
        tick(4);
        assertOptions(6, 0.7, ParticleStatus.ALL, 12);
        // 20 frames at 30 ms reach level 2, which also lowers particles. Simulation distance stays
        // 12 because the client has no integrated server.
        frames(20, 30);
        tick(4);
        assertOptions(4, 0.4, ParticleStatus.DECREASED, 12);
        // A single 300 ms frame jumps straight to level 3.
        frames(1, 300);
        tick(4);
        assertOptions(2, 0.1, ParticleStatus.MINIMAL, 12);
    }

    @Test
    void simulationDistanceFollowsServerPressureOnlyWithAnIntegratedServer() {
        frames(1, 300);
        // sampleTickForTest feeds 60 ms ticks, above the 50 ms slow-tick default, directly into
        // the server pressure without start/end timing.
        for (int i = 0; i < 60; i++) TickMonitor.SERVER.sampleTickForTest(60 * MS);
        tick(4);
        // singleplayerServer is still null, so server pressure leaves simulation distance alone.
        assertEquals(12, options.simulationDistance.get());
        client.singleplayerServer = "integrated server";
        tick(4);
        assertEquals(8, options.simulationDistance.get());
        // Once server pressure is reset, simulation distance returns to its baseline on the next
        // batch of ticks.
        TickMonitor.SERVER.resetPressureForTest();
        tick(4);
        assertEquals(12, options.simulationDistance.get());
    }

    @Test
    void settingsComeBackWhenPressureEndsAndWhenTheWorldIsLeft() {
        frames(1, 300);
        tick(4);
        assertOptions(2, 0.1, ParticleStatus.MINIMAL, 12);
        // 1500 frames at 10 ms, under the 16.667 ms budget, give enough calm frames to step back
        // from level 3 to 0.
        frames(1500, 10);
        tick(4);
        assertOptions(12, 1.0, ParticleStatus.ALL, 12);
        frames(1, 300);
        tick(4);
        // Leaving the world while under pressure restores every option at once, without waiting
        // for recovery.
        client.level = null;
        tick(1);
        assertOptions(12, 1.0, ParticleStatus.ALL, 12);
    }

    @Test
    void anEntityDistanceAboveOneIsLoweredOnlyUnderPressure() {
        // A player value above 1.0 is kept while calm. Under pressure the level's 0.7 replaces it,
        // and on recovery the player's 1.5 comes back rather than 1.0.
        options.entityDistanceScaling.set(1.5);
        tick(4);
        assertEquals(1.5, options.entityDistanceScaling.get(), 1e-9);
        frames(18, 22);
        tick(4);
        assertEquals(0.7, options.entityDistanceScaling.get(), 1e-9);
        frames(1500, 10);
        tick(4);
        assertEquals(1.5, options.entityDistanceScaling.get(), 1e-9);
    }

    @Test
    void aValueThePlayerChangedBecomesTheNewBaseline() {
        frames(18, 22);
        tick(4);
        assertEquals(6, options.renderDistance.get());
        // A change the player makes while a value is lowered becomes the new baseline. The next
        // level 1 pass gives 10 minus 6, which is 4, and leaving restores 10.
        options.renderDistance.set(10);
        tick(4);
        assertEquals(4, options.renderDistance.get());
        client.level = null;
        tick(1);
        assertEquals(10, options.renderDistance.get());
    }

    @Test
    void memoryPressureLevelFollowsTheHeapFraction() {
        // Heap fractions below 0.78 give 0, from 0.78 give 1, from 0.86 give 2, and from 0.92 give
        // 3, even past 1.0. NaN and negative fractions count as no pressure.
        assertEquals(0, AdaptivePerformanceController.memoryPressureLevel(0.77));
        assertEquals(1, AdaptivePerformanceController.memoryPressureLevel(0.78));
        assertEquals(2, AdaptivePerformanceController.memoryPressureLevel(0.86));
        assertEquals(3, AdaptivePerformanceController.memoryPressureLevel(0.92));
        assertEquals(3, AdaptivePerformanceController.memoryPressureLevel(1.5));
        assertEquals(0, AdaptivePerformanceController.memoryPressureLevel(Double.NaN));
        assertEquals(0, AdaptivePerformanceController.memoryPressureLevel(-0.1));
    }

    @Test
    void frameBudgetFollowsTheFpsCap() throws ReflectiveOperationException {
        // frameBudgetMs is private static and is read by reflection; each tick recomputes it from
        // the framerate limit.
        Field budget = AdaptivePerformanceController.class.getDeclaredField("frameBudgetMs");
        budget.setAccessible(true);
        options.framerateLimit.set(30);
        tick(1);
        // A 30 fps cap gives 1000/30, about 33.3 ms.
        assertEquals(33.3, budget.getDouble(null), 0.05);
        options.framerateLimit.set(144);
        tick(1);
        // At 144 fps the result is 16.667 rather than 1000/144, about 6.94 ms, so this high cap
        // does not shrink the budget below the 60 fps frame time.
        assertEquals(16.667, budget.getDouble(null), 1e-9);
    }
}
