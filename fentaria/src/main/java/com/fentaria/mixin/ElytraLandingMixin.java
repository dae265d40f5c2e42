package com.fentaria.mixin;

import java.util.Objects;

import net.minecraft.class_1937;
import net.minecraft.class_746;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "net.minecraft.class_1309", remap = false)
public abstract class ElytraLandingMixin {
    // Replaces the second client-side flag read in method_6091: the local
    // player reads it as false, every other entity reads it as true.
    @Redirect(method = "method_6091", at = @At(value = "FIELD", target = "Lnet/minecraft/class_1937;field_9236:Z", ordinal = 1, opcode = Opcodes.GETFIELD, remap = false), remap = false)
    private boolean nitwit$fixElytraLanding(class_1937 level) {
        // A null level still throws NullPointerException here, as the replaced field read would
        // have.
        Objects.requireNonNull(level);
        // The cast to Object is needed because Java rejects instanceof between this mixin class
        // and an unrelated class type.
        return !((Object) this instanceof class_746);
    }
}
