/*
 * Hooks the game client's renderFrame method at entry and at every return, notifying
 * AdaptivePerformanceController so that it can time each frame.
 */
package com.fentaria.mixin;

import com.fentaria.core.AdaptivePerformanceController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Marks the start and end of each rendered frame. */
@Mixin(targets = "net.minecraft.client.Minecraft")
public abstract class MinecraftFrameMixin {
    /**
     * With require = 0, loading continues without this hook if renderFrame is not matched; the end
     * hook below uses the same setting.
     */
    @Inject(method = "renderFrame", at = @At("HEAD"), require = 0)
    private void nitwit$frameStart(boolean lowFrameRate, CallbackInfo ci) {
        AdaptivePerformanceController.onFrameStart();
    }

    @Inject(method = "renderFrame", at = @At("RETURN"), require = 0)
    private void nitwit$frameEnd(boolean lowFrameRate, CallbackInfo ci) {
        AdaptivePerformanceController.onFrameEnd();
    }
}
