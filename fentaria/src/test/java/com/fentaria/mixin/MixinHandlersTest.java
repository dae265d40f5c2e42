/*
 * Calls private mixin handler methods by reflection on anonymous subclasses of MinecraftFrameMixin
 * and ElytraLandingMixin. The frame handlers, invoked around a 300 ms sleep, must act as one slow
 * frame and bring render distance down to 2 within four ticks. The elytra handler must return true
 * for a level and throw NullPointerException for null.
 */
package com.fentaria.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fentaria.core.AdaptivePerformanceController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;

import net.minecraft.class_1937;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The stand-in host cannot weave mixins, so their handlers are called on a subclass. */
class MixinHandlersTest {
    @Test
    void frameHandlersTimeAFrameForTheAdaptiveController(@TempDir Path gameDir) throws Exception {
        System.setProperty("standin.gameDir", gameDir.toString());
        Minecraft client = new Minecraft();
        client.level = new class_1937();
        // One tick with a level set enters the world before the frame is timed.
        AdaptivePerformanceController.onClientTick(client);

        MinecraftFrameMixin mixin = new MinecraftFrameMixin() { };
        Method start = MinecraftFrameMixin.class.getDeclaredMethod("nitwit$frameStart", boolean.class, CallbackInfo.class);
        Method end = MinecraftFrameMixin.class.getDeclaredMethod("nitwit$frameEnd", boolean.class, CallbackInfo.class);
        start.setAccessible(true);
        end.setAccessible(true);
        // The same CallbackInfo goes to both handlers, and the boolean argument is false in both
        // calls.
        CallbackInfo info = new CallbackInfo("renderFrame", false);
        start.invoke(mixin, false, info);
        Thread.sleep(300);
        end.invoke(mixin, false, info);

        // Four ticks give render distance its turn; 2 matches level 3 in the controller tests.
        for (int i = 0; i < 4; i++) AdaptivePerformanceController.onClientTick(client);
        assertEquals(2, client.options.renderDistance.get());
    }

    @Test
    void elytraHandlerAnswersTrueForOtherEntitiesAndNeedsALevel() throws Exception {
        ElytraLandingMixin mixin = new ElytraLandingMixin() { };
        Method handler = ElytraLandingMixin.class.getDeclaredMethod("nitwit$fixElytraLanding", class_1937.class);
        handler.setAccessible(true);
        assertEquals(true, handler.invoke(mixin, new class_1937()));
        // Method.invoke wraps the handler's exception, so the cause is checked. The cast to Object
        // passes null as the single argument rather than as a null argument array.
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
                () -> handler.invoke(mixin, (Object) null));
        assertInstanceOf(NullPointerException.class, thrown.getCause());
    }
}
