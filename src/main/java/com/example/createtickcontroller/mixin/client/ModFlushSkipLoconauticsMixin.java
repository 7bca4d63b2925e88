/*
 * Intercepts the endBatch flush in the Loconautics client's level-stage render handler. In the
 * AFTER_ENTITIES stage, when ModFlushSkip.shouldSkip accepts the buffer source, the flush is
 * dropped and locoSkipped is incremented. Otherwise locoKept is incremented and the flush runs.
 * Calls in other stages go straight to the original without counting.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.ModFlushSkip;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.lycoris.loconautics.LoconauticsClient", remap = false)
public abstract class ModFlushSkipLoconauticsMixin {

    @WrapOperation(
            method = "onRenderLevelStage",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;endBatch()V"),
            require = 0)
    private void createTickController$leaveEntityFlushToIris(MultiBufferSource.BufferSource source,
            Operation<Void> original, @Local(argsOnly = true) RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            if (ModFlushSkip.shouldSkip(source)) {
                ModFlushSkip.locoSkipped++;
                return;
            }
            ModFlushSkip.locoKept++;
        }
        // This is reached both for flushes kept in AFTER_ENTITIES and for every call in other
        // stages.
        original.call(source);
    }
}
