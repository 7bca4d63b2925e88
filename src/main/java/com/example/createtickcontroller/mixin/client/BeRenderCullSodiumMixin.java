/*
 * Hooks three points of Sodium's world renderer. Both per-section array getters return a filtered
 * array, which culls whole sections, and each dispatcher render call gets an early per-entity test
 * first. A block entity that survives both still reaches the dispatcher's head cull, because the
 * early hook calls the real dispatcher render.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.BeRenderCull;
import com.example.createtickcontroller.client.BeSectionCull;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sodium's block-entity pass: each section's block entity array goes through
 * {@link BeSectionCull#filter} (null skips the section), and each block entity through
 * {@link BeRenderCull#cullEarly} before the dispatcher renders it.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer", remap = false)
public abstract class BeRenderCullSodiumMixin {

    /**
     * Wrapping the call site keeps Sodium's own getter running; only the array it returns is
     * post-processed.
     */
    @WrapOperation(method = {"renderBlockEntities", "renderGlobalBlockEntities"},
            at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/RenderSection;getCulledBlockEntities()[Lnet/minecraft/world/level/block/entity/BlockEntity;"),
            require = 0)
    private static BlockEntity[] createTickController$filterCulled(RenderSection section, Operation<BlockEntity[]> original) {
        // The section's origin coordinates and the section itself are passed along; false marks
        // this as the culled block entity list.
        return BeSectionCull.filter(original.call(section), section.getOriginX(), section.getOriginY(), section.getOriginZ(),
                false, section);
    }

    @WrapOperation(method = {"renderBlockEntities", "renderGlobalBlockEntities"},
            at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/RenderSection;getGlobalBlockEntities()[Lnet/minecraft/world/level/block/entity/BlockEntity;"),
            require = 0)
    private static BlockEntity[] createTickController$filterGlobal(RenderSection section, Operation<BlockEntity[]> original) {
        // true marks the global block entity list, so filter can tell it apart from the culled
        // list of the same section.
        return BeSectionCull.filter(original.call(section), section.getOriginX(), section.getOriginY(), section.getOriginZ(),
                true, section);
    }

    /** Static handlers, so they fit Sodium's pass methods and its static per-block-entity helper alike. */
    @WrapOperation(method = {"renderBlockEntities", "renderGlobalBlockEntities", "renderBlockEntity"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderDispatcher;render(Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;)V"),
            require = 0)
    private static void createTickController$cullEarly(BlockEntityRenderDispatcher dispatcher, BlockEntity be, float partialTick,
                                                       PoseStack poseStack, MultiBufferSource buffer, Operation<Void> original) {
        // Returning without the original call skips the dispatcher entirely, so neither its head
        // cull nor the renderer runs for this block entity.
        if (BeRenderCull.cullEarly(be, dispatcher, dispatcher.camera)) return;
        // A block entity that passes goes to the dispatcher's render with the same arguments,
        // where the dispatcher-level cull can still reject it.
        original.call(dispatcher, be, partialTick, poseStack, buffer);
    }
}
