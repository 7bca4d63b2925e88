package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.SableClientCompat;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * {@code ClientLevel.playSound}: with Sable loaded, the squared distance from the sound to the
 * listener (which sets the distance delay) is the one {@link SableClientCompat#soundDistSq}
 * measures through sub-levels.
 */
@Mixin(ClientLevel.class)
public abstract class SableSoundDistanceMixin {

    @WrapOperation(method = "playSound(DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FFZJ)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;distanceToSqr(DDD)D"), require = 0)
    private double createTickController$soundDistSq(Vec3 listener, double x, double y, double z,
            Operation<Double> original) {
        if (SableClientCompat.present()) {
            return SableClientCompat.soundDistSq((Level) (Object) this, x, y, z, listener.x, listener.y, listener.z);
        }
        return original.call(listener, x, y, z);
    }
}
