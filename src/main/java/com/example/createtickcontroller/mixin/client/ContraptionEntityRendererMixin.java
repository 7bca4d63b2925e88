/*
 * Hooks two stages of Create's contraption rendering. In render, a distance frame is first set up
 * for the entity, and then the BitSet of block entities to draw goes through
 * ContraptionRenderFixes before BlockEntityRenderHelper sees it. In renderActors, a begin call at
 * the start and an end call at the return bracket each pass. Inside that bracket, every
 * actor-behaviour registry lookup goes through a per-state cache and a filter.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.ContraptionRenderFixes;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.render.ContraptionEntityRenderer;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import java.util.BitSet;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.StateHolder;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Contraption render fixes: filter which of a contraption's block entities are rendered,
 * and cache and filter the actor-behaviour registry lookup in {@code renderActors}. See
 * {@link ContraptionRenderFixes}.
 */
@Mixin(value = ContraptionEntityRenderer.class, remap = false)
public abstract class ContraptionEntityRendererMixin {

	/** Fix 1: passes the render set through {@link ContraptionRenderFixes#filterBlockEntities}
	 *  before {@code BlockEntityRenderHelper.renderBlockEntities} runs. */
	@WrapOperation(
			method = "render(Lcom/simibubi/create/content/contraptions/AbstractContraptionEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
			at = @At(
					value = "INVOKE",
					target = "Lcom/simibubi/create/foundation/render/BlockEntityRenderHelper;"
							+ "renderBlockEntities(Ljava/util/List;Ljava/util/BitSet;Ljava/util/BitSet;"
							+ "Lcom/simibubi/create/foundation/virtualWorld/VirtualRenderWorld;"
							+ "Lnet/minecraft/world/level/Level;Lcom/mojang/blaze3d/vertex/PoseStack;"
							+ "Lorg/joml/Matrix4f;Lnet/minecraft/client/renderer/MultiBufferSource;F)V"
			),
			require = 0
	)
	private void createTickController$cullFarContraptionBEs(List<BlockEntity> blockEntities, BitSet shouldRender,
			BitSet erroredOut, VirtualRenderWorld renderLevel, Level realLevel, PoseStack ms, Matrix4f lightTransform,
			MultiBufferSource buffer, float pt, Operation<Void> original,
			@Local(argsOnly = true) AbstractContraptionEntity entity) {
		// Set up first so that filterBlockEntities works from this entity and this light
		// transform.
		ContraptionRenderFixes.beginDistanceFrame(entity, lightTransform);
		// Only the shouldRender set is swapped for the filtered one; the list, the errored-out set
		// and every other argument pass through as received.
		original.call(blockEntities,
				ContraptionRenderFixes.filterBlockEntities(blockEntities, shouldRender),
				erroredOut, renderLevel, realLevel, ms, lightTransform, buffer, pt);
	}

	/** Opens the per-call actor state for {@code renderActors}. */
	@Inject(
			method = "renderActors",
			at = @At("HEAD"),
			require = 0
	)
	private static void createTickController$actorsBegin(Level level, VirtualRenderWorld renderWorld, Contraption c,
			ContraptionMatrices matrices, MultiBufferSource buffer, CallbackInfo ci) {
		// Called once per renderActors call, before any registry lookup in its body, and paired
		// with endActors at the method's return.
		ContraptionRenderFixes.beginActors(c);
	}

	@Inject(
			method = "renderActors",
			at = @At("RETURN"),
			require = 0
	)
	private static void createTickController$actorsEnd(Level level, VirtualRenderWorld renderWorld, Contraption c,
			ContraptionMatrices matrices, MultiBufferSource buffer, CallbackInfo ci) {
		ContraptionRenderFixes.endActors();
	}

	/** Fix 2: memoizes the per-block-state actor-behaviour lookup in {@code renderActors}
	 *  and passes the result through {@link ContraptionRenderFixes#filterActor}. Returns
	 *  {@code Object}, the erased return type of {@code SimpleRegistry.get}. */
	@WrapOperation(
			method = "renderActors",
			at = @At(
					value = "INVOKE",
					target = "Lcom/simibubi/create/api/registry/SimpleRegistry;"
							+ "get(Lnet/minecraft/world/level/block/state/StateHolder;)Ljava/lang/Object;"
			),
			require = 0
	)
	private static Object createTickController$cachedBehaviour(SimpleRegistry<?, ?> registry, StateHolder<?, ?> state,
			Operation<Object> original) {
		// inactive → plain registry lookup.
		if (!ContraptionRenderFixes.actorsActive())
			return original.call(registry, state);
		// A cache hit returns the stored behaviour without touching the registry. Only the MISS
		// sentinel, compared by identity, triggers a real lookup, and its result is stored for the
		// same state.
		Object behaviour = ContraptionRenderFixes.cachedBehaviour(state);
		if (behaviour == ContraptionRenderFixes.MISS) {
			behaviour = original.call(registry, state);
			ContraptionRenderFixes.storeBehaviour(state, behaviour);
		}
		// The filter runs on hits and misses alike and is not part of the cached value, so it is
		// applied afresh on every call. The inactive path above returns the raw lookup unfiltered.
		return ContraptionRenderFixes.filterActor(behaviour);
	}
}
