/*
 * Adds a per-visual frame gate to Flywheel block entity visuals. At construction, visuals that
 * DynamicVisualThrottle accepts store their block centre and a phase derived from their position.
 * ctc$shouldBeginFrame then lets them run every frame within the full-rate distance, and beyond it
 * defers to Frame.farTurn with that phase.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.DynamicVisualThrottle;
import com.example.createtickcontroller.client.DynamicVisualThrottleDuck;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbstractBlockEntityVisual.class, remap = false)
public abstract class FlwBlockEntityVisualThrottleMixin implements DynamicVisualThrottleDuck {

    @Unique private boolean ctc$throttleEligible;
    @Unique private boolean ctc$ran;
    @Unique private int ctc$phase;
    @Unique private double ctc$cx, ctc$cy, ctc$cz;

    @Inject(method = "<init>(Ldev/engine_room/flywheel/api/visualization/VisualizationContext;"
            + "Lnet/minecraft/world/level/block/entity/BlockEntity;F)V",
            at = @At("TAIL"), require = 0)
    private void ctc$initThrottle(VisualizationContext ctx,
                                  BlockEntity blockEntity,
                                  float partialTick, CallbackInfo ci) {
        if (!DynamicVisualThrottle.isEligible(this, ctx, blockEntity.getLevel())) {
            return;
        }
        BlockPos pos = blockEntity.getBlockPos();
        // Centre of the block: position (10, 64, -3) gives (10.5, 64.5, -2.5).
        ctc$cx = pos.getX() + 0.5; ctc$cy = pos.getY() + 0.5; ctc$cz = pos.getZ() + 0.5;
        ctc$phase = DynamicVisualThrottle.phaseOf(pos);
        ctc$throttleEligible = true;
    }

    @Override
    public boolean ctc$shouldBeginFrame(DynamicVisualThrottle.Frame f) {
        // Visuals that failed the eligibility check at construction are never throttled.
        if (!ctc$throttleEligible) return true;
        if (!ctc$ran) { ctc$ran = true; return true; } // first frame always runs
        double dx = ctc$cx - f.camX, dy = ctc$cy - f.camY, dz = ctc$cz - f.camZ;
        // Comparing squared distances avoids a square root. For example, an offset of (3, 4, 0)
        // gives 25, which passes whenever fullRateDistanceSq is at least 25.
        if (dx * dx + dy * dy + dz * dz <= f.fullRateDistanceSq) return true;
        // Beyond the full-rate distance, the answer depends only on farTurn and this visual's
        // fixed phase.
        return f.farTurn(ctc$phase);
    }
}
