/*
 * Tests ServerTickPressureController with a 50 ms slow-tick threshold. sample takes a tick
 * duration in nanoseconds and keeps a rolling average of valid samples. The level moves one step
 * toward targetLevel after a run of agreeing samples: 20 to rise and 100 to fall.
 */
package com.fentaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServerTickPressureControllerTest {
    private static final long MS = 1_000_000L;

    private static void sample(ServerTickPressureController controller, int count, long tickMs) {
        for (int i = 0; i < count; i++) controller.sample(tickMs * MS);
    }

    @Test
    void levelRisesOneStepPer20SamplesThatWantMore() {
        ServerTickPressureController controller = new ServerTickPressureController(50.0);
        // 100 ms is above 67.5, so every sample wants level 3, yet the level climbs only one step
        // per 20 samples.
        sample(controller, 19, 100);
        assertEquals(0, controller.level());
        sample(controller, 1, 100);
        assertEquals(1, controller.level());
        sample(controller, 20, 100);
        assertEquals(2, controller.level());
        sample(controller, 20, 100);
        assertEquals(3, controller.level());
    }

    @Test
    void levelFallsOneStepPer100SamplesThatWantLess() {
        ServerTickPressureController controller = new ServerTickPressureController(50.0);
        // 40 ms sits exactly on the level 1 threshold; 20 samples raise the level to 1.
        sample(controller, 20, 40);
        assertEquals(1, controller.level());
        // The first 1 ms sample already pulls the average below 40, to 801/21, about 38.1. So all
        // 100 samples want 0, and the 100th lowers the level.
        sample(controller, 99, 1);
        assertEquals(1, controller.level());
        sample(controller, 1, 1);
        assertEquals(0, controller.level());
    }

    @Test
    void averageFollowsTheLast40ValidSamples() {
        ServerTickPressureController controller = new ServerTickPressureController(50.0);
        // Zero, negative and over-5-second durations are rejected and leave the average NaN.
        controller.sample(0L);
        controller.sample(-MS);
        controller.sample(5_001 * MS);
        assertTrue(Double.isNaN(controller.averageTickMs()));
        sample(controller, 40, 10);
        sample(controller, 1, 30);
        // The window holds 40 samples: 39 at 10 ms and one at 30 ms average (390 + 30) / 40 =
        // 10.5.
        assertEquals(10.5, controller.averageTickMs(), 1e-9);
        sample(controller, 39, 30);
        // After 39 more at 30 ms, the window holds only 30s.
        assertEquals(30.0, controller.averageTickMs(), 1e-9);
    }

    @Test
    void targetLevelThresholds() {
        // The thresholds are fractions of the 50 ms limit: 0.8 (40 ms) for 1, 1.0 for 2 and 1.35
        // (67.5 ms) for 3. NaN gives 0.
        assertEquals(0, ServerTickPressureController.targetLevel(39.9, 50.0));
        assertEquals(1, ServerTickPressureController.targetLevel(40.0, 50.0));
        assertEquals(2, ServerTickPressureController.targetLevel(50.0, 50.0));
        assertEquals(3, ServerTickPressureController.targetLevel(67.5, 50.0));
        assertEquals(0, ServerTickPressureController.targetLevel(Double.NaN, 50.0));
    }
}
