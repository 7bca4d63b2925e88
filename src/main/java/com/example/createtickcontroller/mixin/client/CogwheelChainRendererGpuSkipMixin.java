/*
 * Lets a GPU visual stand in for the CPU cogwheel-chain renderer. At the start of renderSafe the
 * chain's visual is looked up through CogChainGpuHolder, and rendering is cancelled when one
 * exists and Flywheel visualization is supported in that level. With flywheelGpuDebug on,
 * GpuSelfCheck decides when the visual's selfCheck runs against this renderer before the cancel.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.CogChainGpuHolder;
import com.example.createtickcontroller.client.flw.CogChainGpuVisual;
import com.example.createtickcontroller.client.flw.GpuSelfCheck;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the cogwheel-chain block-entity renderer for chains that have a GPU visual
 * while visualization is supported. With GPU debugging on, a periodic self-check
 * runs first; the flag keeps the renderer from skipping itself during that check.
 */
@Pseudo
@Mixin(targets = "com.kipti.bnb.content.cogwheel_chain.block.CogwheelChainBlockEntityRenderer", remap = false)
public abstract class CogwheelChainRendererGpuSkipMixin {
	/**
	 * Static and set only for the length of selfCheck; while it is true, calls into renderSafe are
	 * let through to draw normally.
	 */
	@Unique private static boolean createTickController$checking;

	@Inject(
			method = "renderSafe(Lcom/kipti/bnb/content/cogwheel_chain/block/CogwheelChainBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
			at = @At("HEAD"), cancellable = true, require = 0
	)
	private void createTickController$skipChainOnGpu(@Coerce BlockEntity be, float partialTicks,
													 PoseStack ms, MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
		// Runs before any early return, so every renderSafe call marks the hook live, including
		// calls made during a self-check.
		CogChainGpuVisual.HOOK.markLive();
		if (createTickController$checking || !(be instanceof CogChainGpuHolder holder))
			return;
		CogChainGpuVisual visual = holder.createTickController$gpuCogChain();
		if (visual != null && VisualizationManager.supportsVisualization(be.getLevel())) {
			if (TickControllerClientConfig.flywheelGpuDebug
					&& GpuSelfCheck.COG_CHAINS.due()) {
				createTickController$checking = true;
				// The finally resets the flag even if selfCheck throws; if the flag stayed set,
				// later calls would never be skipped again.
				try { visual.selfCheck((BlockEntityRenderer) (Object) this,
						partialTicks, light, overlay); } finally { createTickController$checking = false; }
			}
			ci.cancel();
		}
	}
}
