/*
 * Wraps the collision query in particle movement. When a particle's swept box passes through
 * nothing but air, ParticleAirSkip supplies the result instead of the full query. The fast path is
 * taken only for a call with no entity and no extra collision shapes, with ParticleAirSkip enabled
 * and its air test passing. Anything else runs the original.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.lows.ParticleAirSkip;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.client.particle.Particle;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * {@code Particle.move}: the block-collision query is skipped when {@link ParticleAirSkip} finds
 * only air around the swept box (no entity and no extra shapes take part then).
 */
@Mixin(Particle.class)
public abstract class ParticleAirSkipMixin {

    @WrapOperation(method = "move", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;collideBoundingBox("
                    + "Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;"
                    + "Lnet/minecraft/world/phys/AABB;"
                    + "Lnet/minecraft/world/level/Level;Ljava/util/List;)Lnet/minecraft/world/phys/Vec3;"),
            require = 0)
    private Vec3 createTickController$airSkip(Entity entity, Vec3 movement, AABB box, Level level,
            List<VoxelShape> shapes, Operation<Vec3> original) {
        // The cheap entity and shape-list checks come first, so noBlockCanCollide is reached only
        // for entity-free calls with an empty shape list while the skip is enabled.
        if (entity == null && shapes.isEmpty() && ParticleAirSkip.enabled()
                && ParticleAirSkip.noBlockCanCollide(level, box, movement)) {
            // The original query is passed in as a supplier rather than called here, so skipped
            // can still run it.
            return ParticleAirSkip.skipped(movement, () -> original.call(entity, movement, box, level, shapes));
        }
        return original.call(entity, movement, box, level, shapes);
    }
}
