/*
 * Wraps the Entity.collideBoundingBox call inside Particle.move to reduce collision work for
 * particles far from the camera. Three conditions must all hold: a configured squared distance is
 * positive, the particle is not a DripParticle, and it moves in the client's current level. Camera
 * distance then picks one path. Beyond the full limit and not rising, the movement is returned
 * unchanged. Beyond the half-rate limit, with no entity and no extra shapes, colliders gathered
 * for a padded area ahead of the motion can serve one later call. Otherwise the original collision
 * runs. Each particle has its own cached area, and it is cleared whenever the cache path is not
 * taken.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.DripParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Particle.class)
public abstract class ParticleCollisionDistanceMixin {

    /**
     * Multiplier applied to each axis of the move to extend the gather area ahead of the particle.
     */
    @Unique
    private static final double createTickController$AHEAD = 2.0;
    /**
     * Cap on that extension per axis, in either direction.
     */
    @Unique
    private static final double createTickController$AHEAD_MAX = 0.15;
    /**
     * Margin added on every side of the gather area.
     */
    @Unique
    private static final double createTickController$PAD = 0.01;
    /**
     * If any axis moves faster than this, the half-rate path falls back to a full collision.
     */
    @Unique
    private static final double createTickController$SPEED_MAX = 0.5;

    @Shadow
    protected double x;
    @Shadow
    protected double y;
    @Shadow
    protected double z;

    /**
     * The area the cached colliders were gathered for; null when there is nothing to reuse.
     */
    @Unique
    private AABB createTickController$shapeArea;
    /**
     * The colliders found in that area.
     */
    @Unique
    private List<VoxelShape> createTickController$areaShapes;
    /**
     * The game tick in which that area was gathered.
     */
    @Unique
    private long createTickController$areaTick;

    @WrapOperation(method = "move", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;collideBoundingBox("
                    + "Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;"
                    + "Lnet/minecraft/world/phys/AABB;"
                    + "Lnet/minecraft/world/level/Level;Ljava/util/List;)Lnet/minecraft/world/phys/Vec3;"),
            require = 0)
    private Vec3 createTickController$farNoCollision(Entity entity, Vec3 movement, AABB box, Level level,
            List<VoxelShape> shapes, Operation<Vec3> original) {
        // These are squared distances, so no square root is needed; a value of 0 or less disables
        // that path.
        double limitSq = TickControllerClientConfig.particleCollisionDistanceSq;
        double halfSq = TickControllerClientConfig.particleCollisionHalfRateDistanceSq;
        if ((limitSq > 0.0 || halfSq > 0.0) && !((Object) this instanceof DripParticle)
                && level == Minecraft.getInstance().level) {
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            if (camera.isInitialized()) {
                Vec3 cam = camera.getPosition();
                double dx = cam.x - this.x;
                double dy = cam.y - this.y;
                double dz = cam.z - this.z;
                double distSq = dx * dx + dy * dy + dz * dz;
                // Far away and not rising: skip collision entirely.
                if (limitSq > 0.0 && distSq > limitSq && movement.y <= 0.0) {
                    this.createTickController$shapeArea = null;
                    this.createTickController$areaShapes = null;
                    return movement;
                }
                // This path only handles a null entity and an empty shape list, because the gather
                // below uses just the level and those empty inputs.
                if (halfSq > 0.0 && distSq > halfSq && entity == null && shapes.isEmpty()) {
                    return this.createTickController$halfRate(movement, box, level, shapes, original);
                }
            }
        }
        // The cache is cleared here so a later half-rate call cannot reuse an area gathered before
        // a full-collision move.
        this.createTickController$shapeArea = null;
        this.createTickController$areaShapes = null;
        return original.call(entity, movement, box, level, shapes);
    }

    @Unique
    private Vec3 createTickController$halfRate(Vec3 movement, AABB box, Level level, List<VoxelShape> shapes,
            Operation<Vec3> original) {
        // The cache is taken and cleared, so a reused area serves exactly one call. For example:
        // gather on tick 100, reuse on tick 101, gather again on tick 102. This halves the gather
        // rate.
        AABB area = this.createTickController$shapeArea;
        List<VoxelShape> kept = this.createTickController$areaShapes;
        this.createTickController$shapeArea = null;
        this.createTickController$areaShapes = null;
        long tick = level.getGameTime();

        double mx = movement.x;
        double my = movement.y;
        double mz = movement.z;

        // Reuse the colliders gathered last tick if the swept box still lies inside that area.
        if (area != null && tick - this.createTickController$areaTick <= 1L && tick >= this.createTickController$areaTick
                && box.minX + Math.min(mx, 0.0) >= area.minX
                && box.maxX + Math.max(mx, 0.0) <= area.maxX
                && box.minY + Math.min(my, 0.0) >= area.minY
                && box.maxY + Math.max(my, 0.0) <= area.maxY
                && box.minZ + Math.min(mz, 0.0) >= area.minZ
                && box.maxZ + Math.max(mz, 0.0) <= area.maxZ) {
            // This is reached only if the area comes from this tick or the previous one, and the
            // box swept by the move stays inside it on every axis. A tick earlier than the stored
            // one fails the second check.
            return ParticleEntityCollideInvoker.createTickController$collideWithShapes(movement, box, kept);
        }

        double max = createTickController$SPEED_MAX;
        // For example, mx = 0.6 exceeds 0.5, so collision runs normally and no cache is stored.
        if (Math.abs(mx) > max || Math.abs(my) > max || Math.abs(mz) > max) {
            return original.call(null, movement, box, level, shapes);
        }

        // For mx = 0.05 the extension is 0.1, so the box grows by 0.15 along x. For mx = 0.1 it is
        // capped at 0.15, so the box grows by 0.25. Every side then gets 0.01 of padding.
        AABB gather = box
                .expandTowards(mx + createTickController$ahead(mx), my + createTickController$ahead(my),
                        mz + createTickController$ahead(mz))
                .inflate(createTickController$PAD);
        List<VoxelShape> found = ParticleEntityCollideInvoker
                .createTickController$collectColliders(null, level, shapes, gather);
        // The new area, its colliders and the tick are stored so the next call can reuse them.
        this.createTickController$shapeArea = gather;
        this.createTickController$areaShapes = found;
        this.createTickController$areaTick = tick;
        return ParticleEntityCollideInvoker.createTickController$collideWithShapes(movement, box, found);
    }

    @Unique
    private static double createTickController$ahead(double move) {
        // Clamps move × 2 to the range −0.15 to 0.15: −0.1 gives −0.15, and 0.03 gives 0.06.
        double cap = createTickController$AHEAD_MAX;
        return Math.max(-cap, Math.min(cap, move * createTickController$AHEAD));
    }
}
