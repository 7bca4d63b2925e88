/*
 * Replaces the bounding box ParticleEngine.render passes to the frustum test for each particle.
 * With particle fast paths on, ParticleFastPaths.cullVerdict is asked first, given the particle,
 * the partial tick and the frustum argument of the render call. A non-null box it returns is used
 * as is. Otherwise the particle's own render box is computed.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.ParticleFastPaths;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The particle frustum test in {@code ParticleEngine.render}: the render box handed to
 * {@code Frustum.isVisible} is {@link ParticleFastPaths#cullVerdict}'s verdict box when it has
 * one, and the particle's own box otherwise.
 */
@Mixin(ParticleEngine.class)
public abstract class ParticleFrustumCullMixin {

    @WrapOperation(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/particle/Particle;getRenderBoundingBox(F)Lnet/minecraft/world/phys/AABB;"),
            require = 0)
    private AABB createTickController$cullVerdict(Particle particle, float partialTicks, Operation<AABB> original,
            @Local(argsOnly = true) Frustum frustum) {
        // With the option off, cullVerdict is never called.
        if (TickControllerClientConfig.particleFastPaths) {
            AABB verdict = ParticleFastPaths.cullVerdict(particle, partialTicks, frustum);
            // Null means no verdict, and the original box is computed as usual.
            if (verdict != null) {
                return verdict;
            }
        }
        return original.call(particle, partialTicks);
    }
}
