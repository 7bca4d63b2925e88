/*
 * Exposes Entity's private static collectColliders and collideWithShapes as static interface
 * methods. Particle code can then gather colliders for an area and resolve a move against a given
 * shape list as separate steps. The bodies only throw AssertionError; Mixin replaces them with
 * calls to the real methods, so reaching a body means the invoker was not applied.
 */
package com.example.createtickcontroller.mixin.client;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Entity.class)
public interface ParticleEntityCollideInvoker {

    @Invoker("collectColliders")
    static List<VoxelShape> createTickController$collectColliders(Entity entity, Level level,
            List<VoxelShape> potentialHits, AABB area) {
        throw new AssertionError();
    }

    @Invoker("collideWithShapes")
    static Vec3 createTickController$collideWithShapes(Vec3 movement, AABB box, List<VoxelShape> shapes) {
        throw new AssertionError();
    }
}
