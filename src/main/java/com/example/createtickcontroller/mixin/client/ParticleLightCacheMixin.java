/*
 * Caches each particle's getLightColor result when TickControllerClientConfig.particleFastPaths is
 * on. The stored value is returned while the level's game time and the exact x, y and z all equal
 * those recorded at the last computation. Otherwise the original runs, and its result and those
 * keys are stored. The partial tick is not part of the key, so later calls in the same tick at the
 * same position return the first result.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Particle.class)
public abstract class ParticleLightCacheMixin {

    @Shadow
    @Final
    protected ClientLevel level;

    @Shadow
    protected double x;
    @Shadow
    protected double y;
    @Shadow
    protected double z;

    /**
     * Starting at Long.MIN_VALUE makes the first call miss, so it always computes.
     */
    @Unique
    private long createTickController$lightTick = Long.MIN_VALUE;
    @Unique
    private double createTickController$lightX;
    @Unique
    private double createTickController$lightY;
    @Unique
    private double createTickController$lightZ;
    @Unique
    private int createTickController$light;

    // Reuses the light value while the particle stays put within the same game tick.
    @WrapMethod(method = "getLightColor")
    private int createTickController$cachedLight(float partialTick, Operation<Integer> original) {
        if (!TickControllerClientConfig.particleFastPaths) {
            return original.call(partialTick);
        }
        long tick = this.level.getGameTime();
        // Positions are compared with ==, so any movement, however small, forces a recomputation.
        if (tick == this.createTickController$lightTick
                && this.x == this.createTickController$lightX
                && this.y == this.createTickController$lightY
                && this.z == this.createTickController$lightZ) {
            return this.createTickController$light;
        }
        // On a miss, the new light value and all four keys are overwritten together, so a later
        // hit always matches a result computed with those keys.
        int light = original.call(partialTick);
        this.createTickController$lightTick = tick;
        this.createTickController$lightX = this.x;
        this.createTickController$lightY = this.y;
        this.createTickController$lightZ = this.z;
        this.createTickController$light = light;
        return light;
    }
}
