/*
 * Routes both tesselation calls made by tesselateBlock through CrackGeometryCache.tryCached, each
 * with its own mode constant. When tryCached returns true, the wrapper returns without
 * tesselating. When it returns false, the wrapper runs the tesselation itself. The AO wrapper
 * reads CrackOverlayState.active once per call and uses that one value both to pick
 * MODE_FLAT_SUBSTITUTE and to swap the AO call for tesselateWithoutAO, so the mode passed and the
 * geometry drawn always agree.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.CrackGeometryCache;
import com.example.createtickcontroller.client.CrackOverlayState;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The AO and flat tesselation calls of {@code tesselateBlock} go through
 * {@link CrackGeometryCache#tryCached}, which replays or records the crack overlay. While
 * {@link CrackOverlayState#active} is set (the flat crack overlay), the AO tesselation is replaced
 * by the flat one.
 */
@Mixin(ModelBlockRenderer.class)
public abstract class CrackGeometryTesselateMixin {

    /**
     * Wraps tesselateBlock's call to tesselateWithAO. The handler receives the renderer, every
     * original argument, and the Operation that performs the original call.
     */
    @WrapOperation(method = "tesselateBlock(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;ZLnet/minecraft/util/RandomSource;JILnet/neoforged/neoforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/block/ModelBlockRenderer;tesselateWithAO(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;ZLnet/minecraft/util/RandomSource;JILnet/neoforged/neoforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V"),
            require = 0)
    private void createTickController$crackAo(ModelBlockRenderer self, BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
            VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int packedOverlay, ModelData modelData,
            RenderType renderType, Operation<Void> original) {
        // Read once into a local, so the mode given to tryCached and the fallback branch below see
        // the same value even if the flag changes during the call.
        boolean flat = CrackOverlayState.active;
        // tryCached receives the original Operation and all arguments, so it can run the
        // tesselation on its own terms. A true result ends the wrapper with no further
        // tesselation.
        if (CrackGeometryCache.tryCached(flat ? CrackGeometryCache.MODE_FLAT_SUBSTITUTE : CrackGeometryCache.MODE_AO, self,
                original, level, model, state, pos, poseStack, consumer, checkSides, random, seed, packedOverlay, modelData, renderType)) return;
        // On a false result, the flat case calls tesselateWithoutAO directly on the renderer. That
        // direct call is not one of tesselateBlock's own calls, so the crackFlat wrapper does not
        // run for it, and no second tryCached lookup happens.
        if (flat) self.tesselateWithoutAO(level, model, state, pos, poseStack, consumer, checkSides, random, seed, packedOverlay, modelData, renderType);
        else original.call(self, level, model, state, pos, poseStack, consumer, checkSides, random, seed, packedOverlay, modelData, renderType);
    }

    /**
     * Wraps tesselateBlock's own call to tesselateWithoutAO, the path a block takes when it
     * renders without AO to begin with.
     */
    @WrapOperation(method = "tesselateBlock(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;ZLnet/minecraft/util/RandomSource;JILnet/neoforged/neoforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/block/ModelBlockRenderer;tesselateWithoutAO(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;ZLnet/minecraft/util/RandomSource;JILnet/neoforged/neoforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V"),
            require = 0)
    private void createTickController$crackFlat(ModelBlockRenderer self, BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
            VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int packedOverlay, ModelData modelData,
            RenderType renderType, Operation<Void> original) {
        // Passes MODE_NO_AO rather than MODE_FLAT_SUBSTITUTE, telling tryCached that this flat
        // call came from tesselateBlock itself and not from an AO substitution.
        if (CrackGeometryCache.tryCached(CrackGeometryCache.MODE_NO_AO, self, original, level, model, state, pos, poseStack, consumer, checkSides, random, seed, packedOverlay, modelData, renderType)) return;
        // A false result runs the original flat tesselation unchanged.
        original.call(self, level, model, state, pos, poseStack, consumer, checkSides, random, seed, packedOverlay, modelData, renderType);
    }
}
