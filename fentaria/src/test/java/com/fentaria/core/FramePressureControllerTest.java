/*
 * Tests FramePressureController on its own, built with null. The tests feed sampleNanos frame
 * durations in nanoseconds against a 16.667 ms budget and read level, samples and averageFrameMs.
 * The cases cover the jump to level 3, counted overload, recovery one level at a time, and
 * rejected input.
 */
package com.fentaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FramePressureControllerTest {
    private static final double BUDGET_MS = 16.667D;
    private static final long MS = 1_000_000L;

    private static void frames(FramePressureController controller, int count, long frameMs) {
        for (int i = 0; i < count; i++) controller.sampleNanos(frameMs * MS, BUDGET_MS);
    }

    @Test
    void catastrophicFrameGoesStraightToLevel3() {
        FramePressureController controller = new FramePressureController(null);
        // 260 ms is over 15 times the budget, enough for level 3 from a single frame.
        frames(controller, 1, 260);
        assertEquals(3, controller.level());
    }

    @Test
    void overloadNeedsItsFrameCountAndSevereFramesCountDouble() {
        FramePressureController mild = new FramePressureController(null);
        // 22 ms is about 1.32 times the budget; 17 such frames are one short of the 18 overload
        // frames.
        frames(mild, 17, 22);
        assertEquals(0, mild.level());
        frames(mild, 1, 22);
        assertEquals(1, mild.level());

        FramePressureController severe = new FramePressureController(null);
        // Two 110 ms frames, about 6.6 times the budget, move the level from 0 straight to 3,
        // while one alone leaves it at 0.
        frames(severe, 1, 110);
        assertEquals(0, severe.level());
        frames(severe, 1, 110);
        assertEquals(3, severe.level());
    }

    @Test
    void recoveryTakesAWholeWindowOfCalmFramesPerLevel() {
        FramePressureController controller = new FramePressureController(null);
        frames(controller, 1, 260);
        int calmFrames = 0;
        // Counts 10 ms frames until the level leaves 3; the first frames after the 260 ms one
        // don't count as calm because the average still carries it.
        while (controller.level() == 3) {
            frames(controller, 1, 10);
            calmFrames++;
        }
        assertTrue(calmFrames > 600, "frames count as calm only once the average is calm too");
        // 599 calm frames, then one 21 ms frame at about 126% of the budget, then 599 more. The
        // window restarts at the 21 ms frame, so the drop from 2 to 1 needs one more calm frame
        // after it.
        frames(controller, 599, 10);
        frames(controller, 1, 21);
        frames(controller, 599, 10);
        assertEquals(2, controller.level(), "a frame over 120% of the budget restarts the window");
        frames(controller, 1, 10);
        assertEquals(1, controller.level());
    }

    @Test
    void rejectedSamplesChangeNothing() {
        FramePressureController controller = new FramePressureController(null);
        // Each sample is rejected: a zero duration, one over 15 s, a budget below 8 ms, one above
        // 250 ms, and a NaN budget.
        controller.sampleNanos(0L, BUDGET_MS);
        controller.sampleNanos(15_001 * MS, BUDGET_MS);
        controller.sampleNanos(300 * MS, 7.9D);
        controller.sampleNanos(300 * MS, 250.1D);
        controller.sampleNanos(300 * MS, Double.NaN);
        assertEquals(0L, controller.samples());
        assertEquals(0, controller.level());
        assertTrue(Double.isNaN(controller.averageFrameMs()));
    }
}
